/*
 * Identifies a dimension by a namespaced string, plus a numeric legacy id when one is known. parse
 * validates the format and returns the three vanilla constants for their ids. It also returns the
 * shared legacy instance for canonical legacy:dim<n> strings. ofLegacyId works the other way,
 * caching non-vanilla numbers so each yields one instance. Equality and hashing use only the
 * string.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * Платформонезависимый идентификатор измерения, например {@code "minecraft:overworld"}.
 * Устаревшие числовые id вне ванильных представлены как {@code "legacy:dim<id>"}.
 */
public final class DimensionKey {

    public static final DimensionKey OVERWORLD = new DimensionKey("minecraft:overworld", OptionalInt.of(0));
    public static final DimensionKey THE_NETHER = new DimensionKey("minecraft:the_nether", OptionalInt.of(-1));
    public static final DimensionKey THE_END = new DimensionKey("minecraft:the_end", OptionalInt.of(1));

    /**
     * The form is namespace:path in lowercase, and only the path may contain '/'.
     * "minecraft:overworld" matches; "Overworld" does not, because it has uppercase letters and no
     * colon.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final String LEGACY_PREFIX = "legacy:dim";
    /**
     * Caches one key per non-vanilla legacy number, shared across threads.
     */
    private static final ConcurrentMap<Integer, DimensionKey> LEGACY = new ConcurrentHashMap<Integer, DimensionKey>();

    private final String id;
    private final OptionalInt legacyId;

    private DimensionKey(String id, OptionalInt legacyId) {
        this.id = id;
        this.legacyId = legacyId;
    }

    /** Разбирает строковый id измерения. */
    public static DimensionKey parse(String id) {
        Objects.requireNonNull(id, "id");
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Неверный идентификатор измерения: " + id);
        }
        // Vanilla ids return the constants, so they keep their legacy ids 0, -1 and 1.
        for (DimensionKey vanilla : new DimensionKey[] {OVERWORLD, THE_NETHER, THE_END}) {
            if (vanilla.id.equals(id)) {
                return vanilla;
            }
        }
        OptionalInt legacy = legacyNumber(id);
        return legacy.isPresent() ? ofLegacyId(legacy.getAsInt())
                : new DimensionKey(id, OptionalInt.empty());
    }

    /** Ключ по устаревшему числовому id; -1, 0 и 1 дают ванильные измерения. */
    public static DimensionKey ofLegacyId(int id) {
        switch (id) {
            case 0:
                return OVERWORLD;
            case -1:
                return THE_NETHER;
            case 1:
                return THE_END;
            default:
                // Reads first, then computeIfAbsent creates the key once, so concurrent callers
                // for the same number get the same instance.
                DimensionKey key = LEGACY.get(id);
                return key != null ? key : LEGACY.computeIfAbsent(id,
                        n -> new DimensionKey(LEGACY_PREFIX + n, OptionalInt.of(n)));
        }
    }

    private static OptionalInt legacyNumber(String id) {
        if (!id.startsWith(LEGACY_PREFIX)) {
            return OptionalInt.empty();
        }
        int number;
        try {
            // "legacy:dim" with nothing after the prefix fails here and is kept as a plain,
            // non-legacy key.
            number = Integer.parseInt(id.substring(LEGACY_PREFIX.length()));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
        // -1, 0 и 1 принадлежат ванильным измерениям; неканоническая запись числа отклоняется.
        if (number >= -1 && number <= 1 || !(LEGACY_PREFIX + number).equals(id)) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(number);
    }

    public String id() {
        return id;
    }

    /** Устаревший числовой id, если он известен для этого ключа. */
    public OptionalInt legacyId() {
        return legacyId;
    }

    @Override
    public boolean equals(Object o) {
        // legacyId is ignored, so keys with the same text are equal whether or not they carry a
        // number.
        return this == o || (o instanceof DimensionKey) && id.equals(((DimensionKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
