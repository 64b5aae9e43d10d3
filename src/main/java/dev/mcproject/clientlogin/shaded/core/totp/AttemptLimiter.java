package dev.mcproject.clientlogin.shaded.core.totp;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Не больше {@code maxAttempts} попыток проверки кода на игрока за скользящее окно {@code window}.
 */
public final class AttemptLimiter {

    private final int maxAttempts;
    private final Duration window;
    private final Clock clock;

    /**
     * Times of counted attempts, oldest first. Only enrolled staff reach the limiter, so the map
     * stays small.
     */
    private final Map<UUID, Deque<Instant>> attempts = new HashMap<>();

    public AttemptLimiter(int maxAttempts, Duration window, Clock clock) {
        this.maxAttempts = maxAttempts;
        this.window = window;
        this.clock = clock;
    }

    /**
     * Учитывает попытку, если лимит не исчерпан. Отказ не учитывается, так что окно не
     * продлевается, пока игрок продолжает пробовать.
     */
    public synchronized boolean tryAcquire(UUID player) {
        Instant now = clock.instant();
        Instant oldest = now.minus(window);
        Deque<Instant> times = attempts.computeIfAbsent(player, p -> new ArrayDeque<>());
        // An attempt exactly one window old has expired.
        while (!times.isEmpty() && !times.peekFirst().isAfter(oldest)) {
            times.pollFirst();
        }
        if (times.size() >= maxAttempts) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
