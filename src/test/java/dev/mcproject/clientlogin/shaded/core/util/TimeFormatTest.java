/*
 * Checks TimeFormat's Moscow-time output: 22:30 UTC is past midnight at UTC+3, so the date rolls
 * to the next day and year.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

    @Test
    void moscowTimeWhateverTheDefaultZone() {
        Instant lateUtc = Instant.parse("2024-12-31T22:30:00Z");
        assertEquals("01.01.2025", TimeFormat.date(lateUtc));
        assertEquals("01.01.2025 01:30 МСК", TimeFormat.dateTime(lateUtc));
    }
}
