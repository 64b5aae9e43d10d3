/*
 * Immutable record of one saved home: who owns it, its name and where it is. HomeBook files each
 * record under its owner's UUID and its name, and builds a new one on every set.
 */
package dev.mcproject.clientlogin.shaded.core.homes;

import java.time.Instant;
import java.util.UUID;

/** A named home: place + owner, the value stored per name. */
public final class Home {

    private final UUID owner;
    private final String ownerName;
    private final String name;
    private final Place place;
    private final Instant createdAt;

    /**
     * Arguments are stored as given, with no null or format checks; HomeName.normalize is where
     * names get validated.
     */
    public Home(UUID owner, String ownerName, String name, Place place,
                Instant createdAt) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.name = name;
        this.place = place;
        this.createdAt = createdAt;
    }

    public UUID owner() {
        return this.owner;
    }

    public String ownerName() {
        return this.ownerName;
    }

    public String name() {
        return this.name;
    }

    public Place place() {
        return this.place;
    }

    /**
     * HomeBook.set stamps this with the current time, so moving a home resets it.
     */
    public Instant createdAt() {
        return this.createdAt;
    }

    @Override
    public String toString() {
        // For example, owner name "p1" and name "base" give "p1/base@" followed by the place's own
        // string form.
        return this.ownerName + "/" + this.name + "@" + this.place;
    }
}
