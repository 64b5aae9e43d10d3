/*
 * Receives notifications after ClaimRegistry changes a claim. Every method defaults to doing
 * nothing. Member and flag callbacks receive the new instance, and deletion receives the removed
 * claim.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import java.util.UUID;

/**
 * Колбэки об изменении реестра. Все методы необязательны для реализации.
 */
public interface ClaimListener {

    default void onCreated(Claim claim) {
    }

    default void onDeleted(Claim claim) {
    }

    default void onMemberAdded(Claim claim, UUID member) {
    }

    default void onMemberRemoved(Claim claim, UUID member) {
    }

    default void onLoadSuspendedChanged(Claim claim) {
    }

    default void onHostileMobsChanged(Claim claim) {
    }
}
