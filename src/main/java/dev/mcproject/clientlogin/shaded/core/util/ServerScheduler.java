package dev.mcproject.clientlogin.shaded.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Планировщик задач по серверным тикам.
 *
 * <p>Отложенные задачи ({@link #runLater}) ставить только из серверного потока. Задачи,
 * переданные через {@link #post} из других потоков, попадают в потокобезопасную
 * очередь и исполняются в {@link #tick()} на серверном потоке.
 */
public final class ServerScheduler {

    private static final Logger LOGGER = LogManager.getLogger("ServerGuard");

    private final List<Task> tasks = new ArrayList<>();
    private final Queue<Runnable> posted = new ConcurrentLinkedQueue<>();
    private long tick;

    /** Исполняет {@code action} через столько-то тиков (не меньше одного). Вызывать только в серверном потоке. */
    public void runLater(int delayTicks, Runnable action) {
        // The tick counter is incremented before tasks run, so a delay of 1, 0 or less fires on
        // the very next tick().
        tasks.add(new Task(tick + Math.max(1, delayTicks), action));
    }

    /**
     * Планирует {@code action} на серверный поток со следующего тика. Потокобезопасно —
     * можно звать из любого потока.
     */
    public void post(Runnable action) {
        posted.add(action);
    }

    /** Вызывать ровно один раз за тик сервера. */
    public void tick() {
        tick++;
        Runnable action;
        // Posted actions run before delayed ones. An action posted while this queue drains still
        // runs in this same tick.
        while ((action = posted.poll()) != null) {
            try {
                action.run();
            } catch (RuntimeException e) {
                LOGGER.error("Ошибка задачи serverguard из другого потока", e);
            }
        }
        // Due tasks are collected first and run afterwards. A task calling runLater therefore does
        // not modify the list being iterated, and its new task fires no earlier than the next
        // tick.
        List<Task> due = new ArrayList<>();
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.at <= tick) {
                due.add(task);
                it.remove();
            }
        }
        for (Task task : due) {
            try {
                task.action.run();
            } catch (RuntimeException e) {
                LOGGER.error("Ошибка отложенной задачи serverguard", e);
            }
        }
    }

    /** Отменяет все ещё не исполненные задачи. */
    public void clear() {
        // The tick counter is not reset.
        tasks.clear();
        posted.clear();
    }

    private static final class Task {
        final long at;
        final Runnable action;

        Task(long at, Runnable action) {
            this.at = at;
            this.action = action;
        }
    }
}
