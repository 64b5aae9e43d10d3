/*
 * Holds one claim as an immutable value: id, kind, area, optional owner, member set, creation time
 * and two flags. The constructor normalises its input: spawn claims drop any owner, and the owner
 * is stripped from the members. The package-private with* methods rebuild a full copy through that
 * same constructor with one field changed, and ClaimRegistry stores the copy in place of the old
 * instance. Access checks look only at owner and members.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Неизменяемая модель приватки. Все мутации реестра создают новый экземпляр.
 */
public final class Claim {

    private final int id;
    private final ClaimKind kind;
    private final Area area;
    private final UUID owner;
    private final Set<UUID> members;
    private final Instant createdAt;
    private final boolean loadSuspended;
    private final boolean hostileMobs;

    public Claim(int id, ClaimKind kind, Area area, UUID owner, Collection<UUID> members,
                 Instant createdAt, boolean loadSuspended, boolean hostileMobs) {
        // A player claim must name an owner, while a spawn claim may pass null. If kind itself is
        // null, this test is false and the requireNonNull below throws instead.
        if (kind == ClaimKind.PLAYER && owner == null) {
            throw new IllegalArgumentException("у привата игрока должен быть владелец");
        }
        this.id = id;
        this.kind = Objects.requireNonNull(kind, "kind");
        this.area = Objects.requireNonNull(area, "area");
        // A spawn claim never keeps an owner, so isOwner is false for every player there and
        // owner() returns null.
        this.owner = kind == ClaimKind.SPAWN ? null : owner;
        // Copying into a LinkedHashSet drops duplicates and keeps the caller's order; a null
        // collection throws NullPointerException here.
        Set<UUID> copy = new LinkedHashSet<UUID>(members);
        if (this.owner != null) {
            // Owner A with members [A, B] stores members {B}, so the owner never counts as a
            // member and removeMember cannot remove them.
            copy.remove(this.owner);
        }
        // The read-only view wraps this private copy, so neither the caller's collection nor
        // members() can change the claim later.
        this.members = Collections.unmodifiableSet(copy);
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.loadSuspended = loadSuspended;
        this.hostileMobs = hostileMobs;
    }

    public int id() {
        return id;
    }

    public ClaimKind kind() {
        return kind;
    }

    public boolean isSpawn() {
        return kind == ClaimKind.SPAWN;
    }

    public Area area() {
        return area;
    }

    public DimensionKey dim() {
        return area.dim();
    }

    public UUID owner() {
        return owner;
    }

    public Set<UUID> members() {
        return members;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public boolean loadSuspended() {
        return loadSuspended;
    }

    public boolean hostileMobs() {
        return hostileMobs;
    }

    /**
     * Null-safe: a spawn claim has no owner, so this returns false for any player.
     */
    public boolean isOwner(UUID player) {
        return owner != null && owner.equals(player);
    }

    public boolean isMember(UUID player) {
        return members.contains(player);
    }

    public boolean hasAccess(UUID player) {
        return isOwner(player) || isMember(player);
    }

    /**
     * Goes back through the constructor, so an owner present in newMembers is removed again.
     */
    Claim withMembers(Collection<UUID> newMembers) {
        return new Claim(id, kind, area, owner, newMembers, createdAt,
                loadSuspended, hostileMobs);
    }

    Claim withLoadSuspended(boolean suspended) {
        return new Claim(id, kind, area, owner, members, createdAt, suspended, hostileMobs);
    }

    Claim withHostileMobs(boolean enabled) {
        return new Claim(id, kind, area, owner, members, createdAt, loadSuspended, enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Claim)) {
            return false;
        }
        Claim other = (Claim) o;
        // Compares every field, so two instances with the same id but different members or flags
        // are unequal.
        return id == other.id
                && loadSuspended == other.loadSuspended
                && hostileMobs == other.hostileMobs
                && kind == other.kind
                && area.equals(other.area)
                && Objects.equals(owner, other.owner)
                && members.equals(other.members)
                && createdAt.equals(other.createdAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, kind, area, owner, members, createdAt, loadSuspended, hostileMobs);
    }

    @Override
    public String toString() {
        return "Claim{#" + id + " " + kind + " " + area + " owner=" + owner + " members=" + members + "}";
    }
}
