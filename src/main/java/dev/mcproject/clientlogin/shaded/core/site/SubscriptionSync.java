package dev.mcproject.clientlogin.shaded.core.site;

import dev.mcproject.clientlogin.shaded.core.subscription.SubscriptionTier;
import dev.mcproject.clientlogin.shaded.core.util.Clock;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Связка «сайт ↔ гейткипер».
 *
 * <p>Сеть идёт на своём потоке, а ответы сайта передаются на основной поток.
 *
 * <p>Сбой сети здесь — штатное состояние: работаем по кэшу, о первом провале и
 * о возврате связи пишем в лог, повторы ничему не мешают.
 */
public final class SubscriptionSync {

    /** Как часто спрашиваем сайт. */
    public static final Duration PERIOD = Duration.ofSeconds(30);

    /** Код ошибки, когда сайт недоступен. */
    public static final String UNAVAILABLE = "unavailable";

    private static final Logger LOGGER = LogManager.getLogger("ServerGuard");

    private interface Call {
        SiteChange run() throws IOException, SiteException;
    }

    private final SiteClient client;
    private final SubscriptionCache cache;
    private final Executor mainThread;
    private final Consumer<List<SiteRecord>> sink;
    private final Clock clock;
    private final ScheduledExecutorService worker;

    /**
     * These fields have no locks. Worker tasks change them one at a time on one thread, and
     * loadCache writes them from its caller, so it belongs before start.
     */
    private String etag;
    private List<SiteRecord> cached = Collections.emptyList();
    private boolean failing;

    public SubscriptionSync(SiteClient client,
                            SubscriptionCache cache,
                            Executor mainThread,
                            Consumer<List<SiteRecord>> sink,
                            Clock clock) {
        this(client, cache, mainThread, sink, clock,
                Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "serverguard-site");
                    // The thread is a daemon so it does not keep the JVM alive.
                    thread.setDaemon(true);
                    return thread;
                }));
    }

    SubscriptionSync(SiteClient client,
                     SubscriptionCache cache,
                     Executor mainThread,
                     Consumer<List<SiteRecord>> sink,
                     Clock clock,
                     ScheduledExecutorService worker) {
        this.client = client;
        this.cache = cache;
        this.mainThread = mainThread;
        this.sink = sink;
        this.clock = clock;
        this.worker = worker;
    }

    public SiteConfig config() {
        return client.config();
    }

    /**
     * Поднимает кэш и отдаёт его в {@code sink}. Возвращает признак того, что
     * кэш был.
     */
    public boolean loadCache() {
        try {
            Optional<SubscriptionCache.Snapshot> snapshot = cache.load();
            if (!snapshot.isPresent()) {
                LOGGER.info("Кэша подписок с сайта ещё нет ({}): ждём ответа сайта", cache.path());
                return false;
            }
            // The restored ETag lets the first request return not-modified instead of the full
            // list.
            etag = snapshot.get().etag();
            cached = snapshot.get().items();
            // This runs on the caller's thread, not through mainThread.
            sink.accept(cached);
            LOGGER.info("Подписки с сайта из кэша: {} записей от {}",
                    cached.size(), snapshot.get().fetchedAt());
            return true;
        } catch (IOException e) {
            LOGGER.error("Кэш подписок с сайта не прочитан: {}", e.getMessage(), e);
            return false;
        }
    }

    /** Сразу первый запрос, дальше — по расписанию. */
    public void start() {
        // With a fixed delay each run starts 30 s after the previous one ends, so runs never
        // overlap. The first run starts immediately.
        worker.scheduleWithFixedDelay(
                this::fetchQuietly, 0, PERIOD.getSeconds(), TimeUnit.SECONDS);
        LOGGER.info("Подписки с сайта: {}, запрос раз в {} с", client.config(), PERIOD.getSeconds());
    }

    public void stop() {
        // This interrupts a running request and drops queued give/remove tasks, whose callbacks
        // then never run.
        worker.shutdownNow();
    }

    /**
     * Выдача/продление. Сеть — на рабочем потоке, успех и отказ сайта приходят
     * на основной поток. После успеха запись сразу попадает в кэш, затем идёт
     * внеплановый запрос списка.
     */
    public void give(String nick, SubscriptionTier tier, int days, String by,
                     Consumer<SiteChange> ok, Consumer<String> error) {
        worker.execute(() -> command(() -> client.give(nick, tier, days, by), ok, error));
    }

    /** Снятие подписки; ответы приходят так же, как у {@link #give}. */
    public void remove(String nick, String by, Consumer<SiteChange> ok, Consumer<String> error) {
        worker.execute(() -> command(() -> client.remove(nick, by), ok, error));
    }

    private void command(Call call,
                         Consumer<SiteChange> ok,
                         Consumer<String> error) {
        final SiteChange change;
        try {
            change = call.run();
            recovered();
        } catch (SiteException e) {
            // A site refusal is not an outage: the failure state stays as it is and the site's
            // code is passed on.
            String code = e.code();
            mainThread.execute(() -> error.accept(code));
            return;
        } catch (IOException | RuntimeException e) {
            failed(e);
            mainThread.execute(() -> error.accept(UNAVAILABLE));
            return;
        }
        // The record enters the cache before ok runs. The refresh that follows runs on this worker
        // thread, and its errors are only logged.
        remember(change.record());
        mainThread.execute(() -> ok.accept(change));
        fetchQuietly();
    }

    /** Один сетевой запрос. Вызывается только на worker-потоке. */
    void fetch() throws IOException, SiteException {
        SiteClient.ListResult result = client.subscriptions(etag);
        recovered();
        if (result.notModified()) {
            return; // кэш актуален
        }
        List<SiteRecord> merged = SubscriptionCache.merge(cached, result.items());
        // cached and etag change before save, so the file holds the new ETag together with the
        // list.
        cached = merged;
        etag = result.etag();
        save();
        // The local list is handed over, because the field may later be replaced.
        mainThread.execute(() -> sink.accept(merged));
    }

    void fetchQuietly() {
        try {
            fetch();
        } catch (IOException | SiteException | RuntimeException e) {
            failed(e);
        }
    }

    /** Запись, которая только что прошла через API, сразу кладём в кэш. */
    private void remember(SiteRecord record) {
        cached = SubscriptionCache.merge(cached, Collections.singletonList(record));
        save();
    }

    private void save() {
        try {
            cache.save(new SubscriptionCache.Snapshot(etag, clock.now(), cached));
        } catch (IOException e) {
            // Ошибка записи только логируется: данные в памяти уже обновлены.
            LOGGER.error("Не удалось записать кэш подписок {}: {}",
                    cache.path(), e.getMessage(), e);
        }
    }

    /** Первый сбой пишется в лог, повторы молчат. */
    private void failed(Exception e) {
        // This logs once per outage, and recovered clears the flag.
        if (!failing) {
            failing = true;
            LOGGER.error("Сайт подписок недоступен ({}): подписки работают по кэшу, "
                    + "повтор через {} с", e.getMessage(), PERIOD.getSeconds());
        }
    }

    private void recovered() {
        if (failing) {
            failing = false;
            LOGGER.info("Связь с сайтом подписок восстановлена");
        }
    }
}
