package dev.mcproject.clientlogin.shaded.core.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Отображение времени для игрока — всегда по Москве ({@code Europe/Moscow}):
 * дата «dd.MM.yyyy» через {@link #date}, дата со временем через {@link #dateTime}.
 */
public final class TimeFormat {

    /** Часовой пояс игрока. */
    public static final ZoneId PLAYER_ZONE = ZoneId.of("Europe/Moscow");

    /**
     * Instant carries no zone, so without withZone format would throw. The formatters are
     * immutable and can be shared across threads.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(PLAYER_ZONE);

    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(PLAYER_ZONE);

    private TimeFormat() {
    }

    /** Дата без времени по Москве — «dd.MM.yyyy». */
    public static String date(Instant instant) {
        // Near midnight the Moscow date can differ from the UTC date.
        return DATE.format(instant);
    }

    /** Дата со временем и указанием зоны — «dd.MM.yyyy HH:mm МСК». */
    public static String dateTime(Instant instant) {
        return DATE_TIME.format(instant) + " МСК";
    }
}
