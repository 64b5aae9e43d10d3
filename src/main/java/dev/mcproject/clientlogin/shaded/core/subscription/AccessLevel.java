package dev.mcproject.clientlogin.shaded.core.subscription;

/** Итоговый уровень доступа. */
public enum AccessLevel {
    /**
     * Declaration order fixes ordinal() and compareTo(); reordering the constants changes both.
     */
    NONE,
    PLUS,
    PRO
}
