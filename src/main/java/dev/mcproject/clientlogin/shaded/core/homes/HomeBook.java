package dev.mcproject.clientlogin.shaded.core.homes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The home book: per player, named places, held in memory. Mutations through
 * {@link #set} and {@link #delete} notify the registered listeners.
 */
public final class HomeBook {

    /** Outcome of {@link #set}: new home, reposition, or the limit blocked it. */
    public enum SetResult { CREATED, MOVED, LIMIT }

    /**
     * TreeMap keeps each player's homes ordered by name, which list() and defaultFor rely on. An
     * owner's map is removed with its last home, so no empty maps remain.
     */
    private final Map<UUID, TreeMap<String, Home>> byOwner = new HashMap<>();
    /**
     * Copy-on-write lets a listener register further listeners while changed() is iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Runnable listener) {
        this.listeners.add(listener);
    }

    /**
     * Sets a home. Re-setting an existing name repositions without touching the
     * limit; a new name is refused ({@link SetResult#LIMIT}) once the player
     * holds {@code limit}.
     */
    public SetResult set(UUID owner, String ownerName, String name, Place place,
                          Instant now, int limit) {
        TreeMap<String, Home> homes = this.byOwner.get(owner);
        boolean exists = homes != null && homes.containsKey(name);
        int count = homes == null ? 0 : homes.size();
        // A limit of 0 or below refuses every new name. Re-setting an existing name succeeds at
        // any count.
        if (!exists && count >= limit) return SetResult.LIMIT;
        if (homes == null) {
            homes = new TreeMap<>();
            this.byOwner.put(owner, homes);
        }
        // The whole entry is replaced, so a reposition also updates ownerName and createdAt.
        homes.put(name, new Home(owner, ownerName, name, place, now));
        // Listeners fire only after a successful change. The LIMIT path returns before notifying.
        changed();
        return exists ? SetResult.MOVED : SetResult.CREATED;
    }

    public Optional<Home> get(UUID owner, String name) {
        TreeMap<String, Home> homes = this.byOwner.get(owner);
        return homes == null ? Optional.empty() : Optional.ofNullable(homes.get(name));
    }

    /** All of a player's homes, sorted by name. */
    public List<Home> list(UUID owner) {
        TreeMap<String, Home> homes = this.byOwner.get(owner);
        // This returns a fresh list, so callers may modify it without affecting the book.
        return homes == null ? new ArrayList<>() : new ArrayList<>(homes.values());
    }

    public int count(UUID owner) {
        TreeMap<String, Home> homes = this.byOwner.get(owner);
        return homes == null ? 0 : homes.size();
    }

    /** Deletes a home; false when it did not exist. */
    public boolean delete(UUID owner, String name) {
        TreeMap<String, Home> homes = this.byOwner.get(owner);
        if (homes == null || homes.remove(name) == null) return false;
        if (homes.isEmpty()) this.byOwner.remove(owner);
        changed();
        return true;
    }

    /**
     * The default home: the only home when the player owns exactly one,
     * otherwise {@code home} by name (else empty).
     */
    public Optional<Home> defaultFor(UUID owner) {
        List<Home> homes = list(owner);
        // With exactly one home, its name does not matter. With zero or several homes, only the
        // name "home" counts.
        if (homes.size() == 1) return Optional.of(homes.get(0));
        return get(owner, HomeName.DEFAULT);
    }

    /** Every home of every player. */
    public List<Home> all() {
        List<Home> all = new ArrayList<>();
        for (TreeMap<String, Home> homes : this.byOwner.values()) {
            all.addAll(homes.values());
        }
        return all;
    }

    /** Re-installs a home from a persisted snapshot; no limit, no notify. */
    public void restore(Home home) {
        TreeMap<String, Home> homes = this.byOwner.get(home.owner());
        if (homes == null) {
            homes = new TreeMap<>();
            this.byOwner.put(home.owner(), homes);
        }
        // An existing home with the same name is overwritten silently.
        homes.put(home.name(), home);
    }

    /**
     * Does not notify listeners.
     */
    public void clear() {
        this.byOwner.clear();
    }

    private void changed() {
        for (Runnable listener : this.listeners) listener.run();
    }
}
