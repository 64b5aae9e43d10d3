package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Матрица доступа к приваткам: находит приватку в координатах и решает, разрешено ли
 * игроку действие. Порядок решения:
 * <ol>
 *   <li>нет приватки — доступ открыт (дикий мир);</li>
 *   <li>владелец и участники приватки игрока — разрешено;</li>
 *   <li>право обхода — разрешено (в том числе в спавновой зоне);</li>
 *   <li>иначе отказ.</li>
 * </ol>
 */
public final class ClaimAccessPolicy {

    public enum Action { BREAK, PLACE, OPEN, USE, MOB }

    public enum Reason { WILDERNESS, OWNER, MEMBER, BYPASS, SPAWN_PROTECTED, FOREIGN_CLAIM }

    /**
     * claim is null only for a WILDERNESS decision.
     */
    public static final class Decision {

        private final boolean allowed;
        private final Reason reason;
        private final Claim claim;

        private Decision(boolean allowed, Reason reason, Claim claim) {
            this.allowed = allowed;
            this.reason = reason;
            this.claim = claim;
        }

        public boolean allowed() {
            return allowed;
        }

        public Reason reason() {
            return reason;
        }

        public Optional<Claim> claim() {
            return Optional.ofNullable(claim);
        }
    }

    /**
     * Ищет приватку в координатах и решает доступ. {@code bypass} вызывается лениво —
     * только если игрок не владелец и не участник.
     */
    public Decision decide(ClaimRegistry registry, UUID actor, DimensionKey dim,
                           int x, int z, Action action, BooleanSupplier bypass) {
        // Resolves the claim at block coordinates first, then applies the same rules as the
        // overload below.
        return decide(registry.claimAt(dim, x, z).orElse(null), actor, action, bypass);
    }

    /**
     * Решает доступ за уже найденную приватку.
     */
    public Decision decide(Claim claim, UUID actor, Action action, BooleanSupplier bypass) {
        if (claim == null) {
            return new Decision(true, Reason.WILDERNESS, null);
        }
        // In a spawn claim, the owner and member checks are skipped entirely. Bypass is the only
        // way to be allowed there.
        if (!claim.isSpawn()) {
            if (claim.isOwner(actor)) {
                return new Decision(true, Reason.OWNER, claim);
            }
            if (claim.isMember(actor)) {
                return new Decision(true, Reason.MEMBER, claim);
            }
        }
        // The supplier is called at most once, and only after the owner and member checks fail.
        if (bypass.getAsBoolean()) {
            return new Decision(true, Reason.BYPASS, claim);
        }
        // The reason depends on the claim kind, so callers can word the denial differently for
        // spawn.
        return new Decision(false,
                claim.isSpawn() ? Reason.SPAWN_PROTECTED : Reason.FOREIGN_CLAIM, claim);
    }
}
