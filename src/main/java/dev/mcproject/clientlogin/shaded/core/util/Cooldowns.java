package dev.mcproject.clientlogin.shaded.core.util;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ограничение частоты действий per-игрок, в разрезе ключа («ключ действия»).
 */
public final class Cooldowns {

    private final Clock clock;
    private final Duration interval;
    private final Map<UUID, Map<String, Instant>> last = new ConcurrentHashMap<>();

    public Cooldowns(Clock clock, Duration interval) {
        this.clock = clock;
        this.interval = interval;
    }

    /**
     * Если прошло с прошлого раза не меньше {@link #interval}, отмечает
     * текущий момент и возвращает {@code true} (действие разрешено); иначе {@code false}.
     */
    public boolean tryAcquire(UUID player, String key) {
        Instant now = clock.now();
        Map<String, Instant> byKey = last.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
        Instant previous = byKey.get(key);
        // A refused call does not move the mark. The boundary is allowed: with a 5 s interval and
        // a mark at 10 s, a call at 14.9 s is refused and one at 15 s passes.
        if (previous != null && now.isBefore(previous.plus(interval))) {
            return false;
        }
        byKey.put(key, now);
        return true;
    }

    /** Сбрасывает все отметки игрока. */
    public void forget(UUID player) {
        // Drops every key of the player at once, so the next tryAcquire for any key succeeds.
        last.remove(player);
    }
}
