/*
 * Checks Cooldowns with a 5-second interval and a clock read from the now field. Marks are kept
 * per player and key, so another key or another player passes at once, and forget clears a
 * player's marks.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownsTest {

    private Instant now = Instant.parse("2024-01-01T00:00:10Z");

    @Test
    void intervalPerPlayerAndKey() {
        Cooldowns cooldowns = new Cooldowns(() -> now, Duration.ofSeconds(5));
        UUID player = UUID.randomUUID();
        assertTrue(cooldowns.tryAcquire(player, "home"));
        assertTrue(cooldowns.tryAcquire(player, "tpa"));
        assertTrue(cooldowns.tryAcquire(UUID.randomUUID(), "home"));
        now = now.plusMillis(4900);
        assertFalse(cooldowns.tryAcquire(player, "home"));
        // 4 900 + 100 ms puts this call exactly one interval after the first mark, and it passes.
        now = now.plusMillis(100);
        assertTrue(cooldowns.tryAcquire(player, "home"), "a refused call does not move the mark");
        assertFalse(cooldowns.tryAcquire(player, "home"));
        cooldowns.forget(player);
        assertTrue(cooldowns.tryAcquire(player, "home"));
    }
}
