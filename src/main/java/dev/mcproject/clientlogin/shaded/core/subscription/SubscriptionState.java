package dev.mcproject.clientlogin.shaded.core.subscription;

/** Вычисленное состояние записи подписки на момент времени. */
public enum SubscriptionState {
    /**
     * Subscription.stateAt never returns NONE; it yields only ACTIVE, GRACE or LAPSED.
     */
    NONE,
    ACTIVE,
    GRACE,
    LAPSED
}
