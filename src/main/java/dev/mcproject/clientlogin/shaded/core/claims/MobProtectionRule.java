package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Правило для мобов. Агрессивных мобов трогать можно везде; мирных в приватке — только
 * их владелец, их цель или те, кому разрешает {@link ClaimAccessPolicy}.
 */
public final class MobProtectionRule {

    /**
     * Снимок моба: агрессивность, владелец и цель.
     */
    public static final class Mob {

        /**
         * Whether the mob counts as hostile. Hostile mobs are never protected by a claim.
         */
        private final boolean hostile;
        private final UUID owner;
        private final UUID target;

        private Mob(boolean hostile, UUID owner, UUID target) {
            this.hostile = hostile;
            this.owner = owner;
            this.target = target;
        }

        public static Mob hostile() {
            return new Mob(true, null, null);
        }

        public static Mob peaceful(UUID owner, UUID target) {
            return new Mob(false, owner, target);
        }
    }

    private final ClaimAccessPolicy access;

    public MobProtectionRule(ClaimAccessPolicy access) {
        this.access = access;
    }

    /**
     * {@code Optional.empty()} означает разрешение. Наличие значения указывает на
     * приватку, запретившую действие.
     */
    public Optional<Claim> deniedBy(ClaimRegistry claims, UUID actor, DimensionKey dim,
            int x, int z, Mob mob, BooleanSupplier bypass) {
        // The owner and the target of a peaceful mob skip the claim check. A null owner or target
        // simply never matches.
        if (!mob.hostile && !actor.equals(mob.owner) && !actor.equals(mob.target)) {
            ClaimAccessPolicy.Decision decision =
                    access.decide(claims, actor, dim, x, z, ClaimAccessPolicy.Action.MOB, bypass);
            // A denial always carries a claim, because wilderness is always allowed.
            return decision.allowed() ? Optional.empty() : decision.claim();
        }
        return Optional.empty();
    }
}
