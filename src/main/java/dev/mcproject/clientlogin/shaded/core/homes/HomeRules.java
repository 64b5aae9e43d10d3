package dev.mcproject.clientlogin.shaded.core.homes;

import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimRegistry;
import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Decisions for homes: which dimensions may carry a home, and whether a spot is
 * inside someone else's claim (checked at set-time and at teleport-time).
 */
public final class HomeRules {

    /** Why a home may not be set/used. */
    public enum Verdict { OK, DIM_NOT_ALLOWED, NO_DIM, FOREIGN_CLAIM, CLAIMS_UNAVAILABLE }

    /** The check outcome; {@code claim} is the blocking claim on FOREIGN_CLAIM. */
    public static final class Decision {

        /**
         * One shared instance serves every OK result. It carries no claim.
         */
        private static final Decision ALLOWED = new Decision(Verdict.OK, null);

        private final Verdict verdict;
        private final Claim claim;

        private Decision(Verdict verdict, Claim claim) {
            this.verdict = verdict;
            this.claim = claim;
        }

        public boolean allowed() { return this.verdict == Verdict.OK; }
        public Verdict verdict() { return this.verdict; }
        public Optional<Claim> claim() { return Optional.ofNullable(this.claim); }
    }

    /** The dims that may carry a home: overworld, nether, end. */
    public static final Set<Integer> HOME_DIMS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(0, -1, 1)));

    private HomeRules() {
    }

    /**
     * May a home be set at {@code (dim, x, z)} by {@code player}? Allowed dims
     * only, and no set on top of someone else's claim (own claims and the spawn
     * zone are fine). {@code x}/{@code z} are block coordinates.
     */
    public static Decision canSetHome(Optional<ClaimRegistry> claims, UUID player,
                                      int dim, int x, int z) {
        // The dimension is checked before claims, so a disallowed dim yields DIM_NOT_ALLOWED even
        // when no registry is present.
        if (!HOME_DIMS.contains(dim)) return new Decision(Verdict.DIM_NOT_ALLOWED, null);
        return claimCheck(claims, player, dim, x, z);
    }

    /**
     * May {@code player} teleport home? The stored dim must exist right now
     * ({@code dimExists}) and the destination must not be inside someone else's
     * claim.
     */
    public static Decision canTeleportTo(Optional<ClaimRegistry> claims, UUID player,
                                         Home home, boolean dimExists) {
        // Teleporting does not re-check HOME_DIMS. Only the dim's current existence and the claim
        // check matter.
        if (!dimExists) return new Decision(Verdict.NO_DIM, null);
        // The stored place's block coordinates are used, so the lookup hits the block the home
        // sits in.
        Place place = home.place();
        return claimCheck(claims, player, place.dim(),
                place.blockX(), place.blockZ());
    }

    private static Decision claimCheck(Optional<ClaimRegistry> claims, UUID player,
                                       int dim, int x, int z) {
        // Without a claim registry, every check fails with CLAIMS_UNAVAILABLE rather than passing.
        if (!claims.isPresent()) {
            return new Decision(Verdict.CLAIMS_UNAVAILABLE, null);
        }
        // dim is a legacy id converted to a DimensionKey. Only the single claim returned for that
        // point is considered.
        Optional<Claim> claim = claims.get()
                .claimAt(DimensionKey.ofLegacyId(dim), x, z);
        // The spawn zone is open to homes; other claims block without access.
        if (claim.isPresent() && !claim.get().isSpawn()
                && !claim.get().hasAccess(player)) {
            // The blocking claim is returned with the verdict so callers can name it.
            return new Decision(Verdict.FOREIGN_CLAIM, claim.get());
        }
        return Decision.ALLOWED;
    }
}
