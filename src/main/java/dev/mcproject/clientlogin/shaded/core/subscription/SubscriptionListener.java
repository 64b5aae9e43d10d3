package dev.mcproject.clientlogin.shaded.core.subscription;

import java.util.UUID;

/** Уведомление об изменении подписки игрока. */
@FunctionalInterface
public interface SubscriptionListener {
    /**
     * Carries only the player's UUID, not what changed.
     */
    void onSubscriptionChanged(UUID uuid);
}
