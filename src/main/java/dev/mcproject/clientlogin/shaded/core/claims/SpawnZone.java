package dev.mcproject.clientlogin.shaded.core.claims;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Moves the spawn zone. A move is refused when a player claim intersects the
 * new area ({@code OVERLAP}) or when the area is larger than {@link #MAX_SIDE}
 * on a side ({@code TOO_BIG}).
 */
public final class SpawnZone {

    /** The spawn zone's maximum side, in blocks; larger areas are rejected ({@code TOO_BIG}). */
    public static final int MAX_SIDE = 2049;

    /** Result of {@link #move(ClaimRegistry, Area, java.time.Instant)}. */
    public enum Outcome {
        /** The zone moved; old SPAWN claims (if any) were deleted. */
        MOVED,
        /** Refused: player claims intersect the area. */
        OVERLAP,
        /** Refused: the region exceeds {@link #MAX_SIDE} in a dimension. */
        TOO_BIG
    }

    /** The {@link #move} verdict; {@code removed}/{@code created} only on MOVED. */
    public static final class Result {
        private final Outcome outcome;
        private final List<Claim> conflicts;
        private final List<Claim> removed;
        private final Claim created;

        private Result(Outcome outcome, List<Claim> conflicts,
                       List<Claim> removed, Claim created) {
            this.outcome = outcome;
            // The lists are copied, so later changes to the caller's lists do not reach the
            // result.
            this.conflicts = Collections.unmodifiableList(new ArrayList<>(conflicts));
            this.removed = Collections.unmodifiableList(new ArrayList<>(removed));
            this.created = created;
        }

        public Outcome outcome() { return this.outcome; }
        public boolean moved() { return this.outcome == Outcome.MOVED; }

        /** Player claims blocking the move (OVERLAP only). */
        public List<Claim> conflicts() { return this.conflicts; }

        /** Old SPAWN claims deleted by the move (MOVED only). */
        public List<Claim> removed() { return this.removed; }

        /** The new zone claim (MOVED only). */
        public Optional<Claim> created() { return Optional.ofNullable(this.created); }
    }

    private SpawnZone() {
    }

    /**
     * Parses a dimension token — {@code overworld}, {@code nether}, {@code end}
     * (case-insensitive), or a raw integer like {@code 0}. Returns the legacy
     * dim id, or {@code null} when unparseable.
     */
    public static Integer parseDim(String raw) {
        // raw must be non-null. The three names match in any case. Anything else goes to
        // Integer.parseInt, so "-1" and "+1" are accepted, and any integer passes, not only the
        // three named ids.
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "overworld": return 0;
            case "nether": return -1;
            case "end": return 1;
            default:
                try {
                    return Integer.parseInt(raw);
                } catch (NumberFormatException ignored) {
                    return null;
                }
        }
    }

    /**
     * Refuses if any player claim intersects {@code area} (a partial overlap
     * blocks too). Otherwise deletes all existing spawn claims of the target
     * dimension and creates a fresh spawn zone over the area.
     */
    public static Result move(ClaimRegistry registry, Area area, Instant now) {
        // Widths are computed in long so extreme int coordinates cannot overflow. Sides are
        // inclusive: minX 0 to maxX 2048 is 2049 blocks and passes, while maxX 2049 is rejected.
        // This check runs first, so an oversized area never reports conflicts.
        if ((long) area.maxX() - area.minX() + 1L > MAX_SIDE
                || (long) area.maxZ() - area.minZ() + 1L > MAX_SIDE) {
            return new Result(Outcome.TOO_BIG, Collections.emptyList(),
                    Collections.emptyList(), null);
        }

        List<Claim> conflicts = new ArrayList<>();
        // Only PLAYER claims block the move. Spawn claims and other kinds inside the area are
        // ignored here.
        for (Claim claim : registry.intersecting(area)) {
            if (claim.kind() != ClaimKind.PLAYER) continue;
            conflicts.add(claim);
        }
        if (!conflicts.isEmpty()) {
            return new Result(Outcome.OVERLAP, conflicts,
                    Collections.emptyList(), null);
        }

        List<Claim> removed = new ArrayList<>();
        // Only spawn claims in the target dimension are replaced. Zones in other dimensions stay.
        for (Claim old : registry.ofKind(ClaimKind.SPAWN)) {
            if (!old.dim().equals(area.dim())) continue;
            removed.add(old);
        }
        // If any replaced zone had hostile mobs enabled, the new zone keeps it.
        boolean hostileMobs = false;
        // Deletion starts only after the scan has finished, in a separate pass.
        for (Claim old : removed) {
            registry.delete(old.id());
            hostileMobs |= old.hostileMobs();
        }

        Claim created = registry.create(ClaimKind.SPAWN, area, null,
                Collections.emptySet(), now);
        // When setHostileMobs returns true, the claim is read again so the result carries the
        // updated flag. If that read finds nothing, the copy from before the update is kept.
        if (hostileMobs && registry.setHostileMobs(created.id(), true)) {
            created = registry.get(created.id()).orElse(created);
        }
        return new Result(Outcome.MOVED, Collections.emptyList(), removed, created);
    }
}
