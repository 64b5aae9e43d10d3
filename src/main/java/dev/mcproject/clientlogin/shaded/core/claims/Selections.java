package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending claim corners per player, marked while selecting an area. Each
 * player holds at most two corners.
 */
public final class Selections {

    /** A single marked corner. */
    public static final class Corner {
        final DimensionKey dim;
        final int x;
        final int z;

        public Corner(DimensionKey dim, int x, int z) {
            this.dim = dim;
            this.x = x;
            this.z = z;
        }
    }

    /**
     * Corner arrays are created on first mark and always have two slots. A slot stays null until
     * that corner is marked.
     */
    private final Map<UUID, Corner[]> corners = new ConcurrentHashMap<>();

    /** Marks corner {@code index} (0 = first, 1 = second) for the player. */
    public void set(UUID player, int index, Corner corner) {
        // index must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException, but the
        // empty two-slot array is stored anyway. Marking a corner again overwrites it.
        corners.computeIfAbsent(player, id -> new Corner[2])[index] = corner;
    }

    /** Drops the player's selection, if any. */
    public void clear(UUID player) {
        corners.remove(player);
    }

    /**
     * The selected area once both corners are set and share a dimension;
     * empty while incomplete or when the corners are in different dimensions.
     */
    public Optional<Area> area(UUID player) {
        Corner[] pair = this.corners.get(player);
        if (pair == null || pair[0] == null || pair[1] == null) return Optional.empty();
        if (!pair[0].dim.equals(pair[1].dim)) return Optional.empty();
        return Optional.of(Area.of(
                pair[0].dim, pair[0].x, pair[0].z, pair[1].x, pair[1].z));
    }

    /** True when both corners are set but in different dimensions. */
    public boolean differentDimensions(UUID player) {
        // Tells the mixed-dimension case apart from the incomplete case, since area() returns
        // empty for both.
        Corner[] pair = this.corners.get(player);
        return pair != null && pair[0] != null && pair[1] != null
                && !pair[0].dim.equals(pair[1].dim);
    }
}
