package dev.mcproject.clientlogin.shaded.core.homes;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Home names: Latin and Cyrillic letters, digits, {@code _} and {@code -}.
 * Stored lowercase; max {@value #MAX_LENGTH} characters; default {@code home}.
 */
public final class HomeName {

    public static final String DEFAULT = "home";
    public static final int MAX_LENGTH = 16;

    /**
     * Ё and ё lie outside the А-Я and а-я ranges, so they are listed separately.
     */
    private static final Pattern ALLOWED =
            Pattern.compile("[A-Za-zА-Яа-яЁё0-9_-]{1," + MAX_LENGTH + "}");

    private HomeName() {
    }

    /**
     * Normalizes a raw name: lowercase (via the {@code ROOT} locale) when valid;
     * empty when disallowed.
     */
    public static Optional<String> normalize(String raw) {
        if (raw == null || !ALLOWED.matcher(raw).matches()) return Optional.empty();
        // The ROOT locale keeps lowercasing independent of the server's default locale.
        return Optional.of(raw.toLowerCase(Locale.ROOT));
    }
}
