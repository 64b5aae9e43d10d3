/*
 * Decides whether a player may create a claim over an area, returning an Outcome together with the
 * conflicting claim, the tier limit and owners to add as members. Checks run in a fixed order:
 * dimension, owned count against the limit, side length, overlap, then proximity. The first
 * failure decides the result. Limits and gaps come from the constructor, and the registry is only
 * read.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import dev.mcproject.clientlogin.shaded.core.subscription.AccessLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Проверка правил создания приватки. Лимиты зависят от уровня игрока, а список
 * разрешённых измерений приходит снаружи.
 */
public final class ClaimRules {

    /** Результат проверки: {@code OK} или причина отказа. */
    public enum Outcome {
        OK,
        DIM_NOT_ALLOWED,
        TOO_BIG,
        LIMIT_REACHED,
        OVERLAP,
        TOO_CLOSE
    }

    /**
     * autoMembers is non-empty only on OK; every refusal carries an empty set.
     */
    public static final class Result {

        private final Outcome outcome;
        private final Claim conflict;
        private final Set<UUID> autoMembers;
        private final int limit;

        private Result(Outcome outcome, Claim conflict, Set<UUID> autoMembers, int limit) {
            this.outcome = outcome;
            this.conflict = conflict;
            // Wraps the given set without copying it; check never touches a set after passing it
            // here.
            this.autoMembers = Collections.unmodifiableSet(autoMembers);
            this.limit = limit;
        }

        public Outcome outcome() {
            return outcome;
        }

        public boolean allowed() {
            return outcome == Outcome.OK;
        }

        /** Приватка, из-за которой отказано (пересечение или близость); иначе пусто. */
        public Optional<Claim> conflict() {
            return Optional.ofNullable(conflict);
        }

        /**
         * Владельцы соседних приваток ближе {@code minGapToOthers}, в которых создатель
         * уже состоит участником.
         */
        public Set<UUID> autoMembers() {
            return autoMembers;
        }

        /** Лимит приваток игрока. */
        public int limit() {
            return limit;
        }
    }

    private final int maxSide;
    private final Set<DimensionKey> allowedDims;
    private final int plusLimit;
    private final int proLimit;
    private final int minGapToOthers;

    /**
     * The dimensions are copied, so later changes to the caller's collection do not affect the
     * rules; a null collection throws.
     */
    public ClaimRules(int maxSide, Collection<DimensionKey> allowedDims,
                      int plusLimit, int proLimit, int minGapToOthers) {
        this.maxSide = maxSide;
        this.allowedDims = Collections.unmodifiableSet(new LinkedHashSet<DimensionKey>(allowedDims));
        this.plusLimit = plusLimit;
        this.proLimit = proLimit;
        this.minGapToOthers = minGapToOthers;
    }

    public int maxSide() {
        return maxSide;
    }

    public Set<DimensionKey> allowedDims() {
        return allowedDims;
    }

    public int minGapToOthers() {
        return minGapToOthers;
    }

    /** Лимит количества приваток на указанный уровень доступа. */
    public int limitFor(AccessLevel level) {
        // A null level throws NullPointerException from the switch on an enum.
        switch (level) {
            case PRO:
                return proLimit;
            case PLUS:
                return plusLimit;
            // Any other level gets limit 0. In an allowed dimension, check then always returns
            // LIMIT_REACHED, because countOwnedBy(creator) >= 0 always holds.
            default:
                return 0;
        }
    }

    /**
     * Полная проверка области. Пересечение проверяется раньше близости, чтобы
     * сообщение указывало на самую очевидную причину.
     */
    public Result check(ClaimRegistry registry, UUID creator, Area area, AccessLevel level) {
        // The limit is resolved first so every Result carries it, even a dimension refusal.
        int limit = limitFor(level);
        if (!allowedDims.contains(area.dim())) {
            return new Result(Outcome.DIM_NOT_ALLOWED, null, Collections.<UUID>emptySet(), limit);
        }
        // With limit 3, a player owning 3 player claims is refused and one owning 2 continues.
        // Spawn claims are not counted.
        if (registry.countOwnedBy(creator) >= limit) {
            return new Result(Outcome.LIMIT_REACHED, null, Collections.<UUID>emptySet(), limit);
        }
        // A side equal to maxSide is accepted; only a larger one is refused.
        if (area.width() > maxSide || area.length() > maxSide) {
            return new Result(Outcome.TOO_BIG, null, Collections.<UUID>emptySet(), limit);
        }
        // intersecting sorts by id, so the reported conflict is the lowest-id overlapping claim.
        // Spawn claims count as overlaps too.
        List<Claim> overlapping = registry.intersecting(area);
        if (!overlapping.isEmpty()) {
            return new Result(Outcome.OVERLAP, overlapping.get(0), Collections.<UUID>emptySet(), limit);
        }
        Set<UUID> autoMembers = new LinkedHashSet<UUID>();
        // Looks for claims within minGapToOthers of the area, checked in id order. Spawn claims
        // and the creator's own claims are skipped. Example: neighbour 4, where the creator is a
        // member and the owner is B, followed by neighbour 9, a stranger's claim, ends in
        // TOO_CLOSE for claim 9, and B is discarded.
        for (Claim other : registry.intersecting(area.expand(minGapToOthers))) {
            if (other.isSpawn() || other.isOwner(creator)) {
                continue;
            }
            if (other.isMember(creator)) {
                // The owner is non-null here, because spawn claims were skipped and player claims
                // always have an owner.
                autoMembers.add(other.owner());
                continue;
            }
            return new Result(Outcome.TOO_CLOSE, other, Collections.<UUID>emptySet(), limit);
        }
        return new Result(Outcome.OK, null, autoMembers, limit);
    }
}
