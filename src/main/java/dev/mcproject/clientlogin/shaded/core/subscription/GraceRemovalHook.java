package dev.mcproject.clientlogin.shaded.core.subscription;

import dev.mcproject.clientlogin.shaded.core.claims.Claim;

import java.util.UUID;

/**
 * Хук снятия одного привата по концу льготного периода
 * ({@link GraceService#addRemovalHook}).
 */
@FunctionalInterface
public interface GraceRemovalHook {
    /**
     * Вызывается синхронно внутри {@link GraceService#enforce} для каждого
     * снятого привата. Исключения {@link RuntimeException} изолируются.
     */
    void onClaimRemoved(UUID owner, Claim removed);
}
