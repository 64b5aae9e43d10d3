package dev.mcproject.clientlogin.shaded.core.homes;

import java.util.Objects;

/**
 * What a teleport goes to: a named home or the spawn.
 */
public final class TeleportTarget {

    /** The two destination kinds. */
    public enum Kind { HOME, SPAWN }

    /**
     * One shared SPAWN instance is reused. Equality is by value, so other code need not rely on
     * identity.
     */
    private static final TeleportTarget SPAWN = new TeleportTarget(Kind.SPAWN, null);

    private final Kind kind;
    private final String homeName; // non-null only for HOME

    private TeleportTarget(Kind kind, String homeName) {
        this.kind = kind;
        this.homeName = homeName;
    }

    /** A home by name. */
    public static TeleportTarget home(String name) {
        // A null name throws NullPointerException here, which keeps homeName non-null for every
        // HOME target.
        return new TeleportTarget(Kind.HOME, Objects.requireNonNull(name, "name"));
    }

    public static TeleportTarget spawn() {
        return SPAWN;
    }

    public Kind kind() {
        return this.kind;
    }

    /** The home name, or {@code null} for {@link Kind#SPAWN}. */
    public String homeName() {
        return this.homeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TeleportTarget)) return false;
        TeleportTarget other = (TeleportTarget) o;
        // Objects.equals handles the null homeName of SPAWN targets.
        return this.kind == other.kind && Objects.equals(this.homeName, other.homeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.kind, this.homeName);
    }

    @Override
    public String toString() {
        // For example, the home "base" prints as home:base.
        return this.kind == Kind.SPAWN ? "spawn" : "home:" + this.homeName;
    }
}
