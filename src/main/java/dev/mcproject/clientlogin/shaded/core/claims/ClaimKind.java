package dev.mcproject.clientlogin.shaded.core.claims;

/** Тип приватки. Спавновая зона отличается от пользовательских правилами доступа. */
public enum ClaimKind {
    /**
     * A regular claim, which must have an owner and may have members.
     */
    PLAYER,
    /**
     * A spawn claim, which never has an owner and grants access only through bypass.
     */
    SPAWN
}
