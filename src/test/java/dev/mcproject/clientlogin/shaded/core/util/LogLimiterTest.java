/*
 * Checks LogLimiter with a 60-second window and room for two keys, timed by the now field. A key
 * passes once per window, and lastSuppressed reports the refusals before the latest pass. A new
 * key beyond capacity first drops expired keys, then the oldest.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class LogLimiterTest {

    private Instant now = Instant.parse("2024-01-01T00:00:00Z");

    @Test
    void countsSuppressedAndEvictsExpiredThenOldest() {
        LogLimiter limiter = new LogLimiter(() -> now, Duration.ofSeconds(60), 2);
        assertTrue(limiter.tryAcquire("a"));
        now = now.plusSeconds(10);
        assertFalse(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"));
        now = now.plusSeconds(50);
        assertTrue(limiter.tryAcquire("a"));
        // The two refusals at 10 s are counted; this pass comes exactly one window after the
        // first.
        assertEquals(2, limiter.lastSuppressed());

        assertTrue(limiter.tryAcquire("b"));
        assertTrue(limiter.tryAcquire("c"), "the oldest key makes room");
        assertEquals(2, limiter.size());
        assertTrue(limiter.tryAcquire("a"), "evicted key starts afresh");
        assertEquals(0, limiter.lastSuppressed());
        assertFalse(limiter.tryAcquire("c"));

        now = now.plusSeconds(60);
        assertTrue(limiter.tryAcquire("d"));
        // At 120 s, "a" and "c", both last marked at 60 s, are a full window old, so both are
        // dropped and only "d" remains.
        assertEquals(1, limiter.size(), "expired keys go first");
    }
}
