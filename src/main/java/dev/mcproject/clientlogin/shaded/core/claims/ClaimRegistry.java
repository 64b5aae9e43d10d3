/*
 * Keeps all claims in an id-ordered map plus a ClaimIndex, assigns ids, answers spatial and owner
 * queries, and notifies listeners. Each change stores a new immutable Claim under the same id.
 * create, restore and delete update the index. Member and flag changes skip it because the area
 * stays the same. restore and clear send no events, so loading saved data does not reach listeners
 * as new changes.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Хранилище приваток с пространственным индексом.
 *
 * <p>Реестр не пишет на диск — он сообщает об изменениях через {@link ClaimListener}.
 */
public final class ClaimRegistry {

    /** Порядок: сначала созданные раньше, при равенстве — по id. */
    public static final Comparator<Claim> OLDEST_FIRST =
            Comparator.comparing(Claim::createdAt).thenComparingInt(Claim::id);

    /**
     * A TreeMap, so all(), ownedBy and ofKind visit claims in ascending id order.
     */
    private final Map<Integer, Claim> claims = new TreeMap<Integer, Claim>();
    private final ClaimIndex index = new ClaimIndex();
    /**
     * Copy-on-write: notification loops iterate a snapshot, so a listener may add or remove
     * listeners during a callback.
     */
    private final List<ClaimListener> listeners = new CopyOnWriteArrayList<ClaimListener>();
    /**
     * The id that create will assign next. It only moves forward, except in clear.
     */
    private int nextId = 1;

    public void addListener(ClaimListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClaimListener listener) {
        listeners.remove(listener);
    }

    /** Создаёт приватку с новым id и уведомляет слушателей. Границы не проверяются. */
    public Claim create(ClaimKind kind, Area area, UUID owner,
                        Collection<UUID> members, Instant createdAt) {
        // The claim is stored and indexed before listeners run, so get(id) and claimAt already
        // find it inside onCreated.
        Claim claim = new Claim(nextId++, kind, area, owner, members, createdAt, false, false);
        put(claim);
        for (ClaimListener listener : listeners) {
            listener.onCreated(claim);
        }
        return claim;
    }

    /**
     * Восстанавливает приватку с сохранённым id, не уведомляя слушателей.
     */
    public void restore(Claim claim) {
        // If the id already exists, its old index entries are removed first. Otherwise the chunks
        // of a previous, different area would keep listing this id.
        Claim previous = claims.get(claim.id());
        if (previous != null) {
            index.remove(previous);
        }
        put(claim);
        // Restoring id 7 while nextId is 3 raises it to 8. Restoring id 2 while it is 8 leaves it
        // at 8, so create never reuses a restored id.
        nextId = Math.max(nextId, claim.id() + 1);
    }

    /** Сбрасывает всё состояние. */
    public void clear() {
        claims.clear();
        index.clear();
        // Listeners are kept; only claims, index and id counter are reset.
        nextId = 1;
    }

    public int nextId() {
        return nextId;
    }

    public void setNextId(int value) {
        // Never lowers the counter: setNextId(5) while it is 8 keeps 8.
        nextId = Math.max(value, nextId);
    }

    public Optional<Claim> get(int id) {
        return Optional.ofNullable(claims.get(id));
    }

    public List<Claim> all() {
        // A snapshot copy, so later changes to the registry do not show in the returned list.
        return Collections.unmodifiableList(new ArrayList<Claim>(claims.values()));
    }

    /**
     * Приватка в координатах. Спавновая зона всегда важнее игроцкой; среди прочих —
     * первая найденная в индексе чанка.
     */
    public Optional<Claim> claimAt(DimensionKey dim, int x, int z) {
        Claim found = null;
        // Shifting right by 4 divides by 16 and rounds toward negative infinity: x = -1 gives
        // chunk -1 and x = -17 gives chunk -2.
        for (int id : index.idsInChunk(dim, x >> 4, z >> 4)) {
            Claim claim = claims.get(id);
            // A chunk can be shared by claims that do not cover this exact position, so each
            // candidate is checked with contains.
            if (claim != null && claim.area().contains(dim, x, z)) {
                // A spawn claim wins at once. Otherwise the first matching player claim in the
                // chunk set's insertion order is kept.
                if (claim.isSpawn()) {
                    return Optional.of(claim);
                }
                if (found == null) {
                    found = claim;
                }
            }
        }
        return Optional.ofNullable(found);
    }

    /** Приватки, пересекающиеся с областью, в порядке id. */
    public List<Claim> intersecting(Area area) {
        List<Claim> result = new ArrayList<Claim>();
        for (int id : index.candidates(area)) {
            Claim claim = claims.get(id);
            // candidates may return claims that do not intersect the area, so each one is checked
            // with intersects. The final sort replaces the chunk-based order with id order.
            if (claim != null && claim.area().intersects(area)) {
                result.add(claim);
            }
        }
        result.sort(Comparator.comparingInt(Claim::id));
        return result;
    }

    /** Приватки, где игрок — владелец, старейшие первыми. */
    public List<Claim> ownedBy(UUID owner) {
        List<Claim> result = new ArrayList<Claim>();
        for (Claim claim : claims.values()) {
            // Only player claims count; spawn claims have no owner anyway.
            if (claim.kind() == ClaimKind.PLAYER && claim.isOwner(owner)) {
                result.add(claim);
            }
        }
        result.sort(OLDEST_FIRST);
        return result;
    }

    /**
     * Same filter as ownedBy without building a list. ClaimRules compares this count to the tier
     * limit.
     */
    public int countOwnedBy(UUID owner) {
        int count = 0;
        for (Claim claim : claims.values()) {
            if (claim.kind() == ClaimKind.PLAYER && claim.isOwner(owner)) {
                count++;
            }
        }
        return count;
    }

    public List<Claim> ofKind(ClaimKind kind) {
        List<Claim> result = new ArrayList<Claim>();
        for (Claim claim : claims.values()) {
            if (claim.kind() == kind) {
                result.add(claim);
            }
        }
        return result;
    }

    public boolean addMember(int id, UUID member) {
        Claim claim = claims.get(id);
        // Unknown ids, spawn claims and players who are already owner or member are refused with
        // false and no event.
        if (claim == null || claim.isSpawn() || claim.hasAccess(member)) {
            return false;
        }
        Set<UUID> members = new LinkedHashSet<UUID>(claim.members());
        members.add(member);
        // Only members change, so replace can skip the index.
        Claim updated = claim.withMembers(members);
        replace(updated);
        for (ClaimListener listener : listeners) {
            listener.onMemberAdded(updated, member);
        }
        return true;
    }

    public boolean removeMember(int id, UUID member) {
        Claim claim = claims.get(id);
        // The owner is never in members, so asking to remove the owner returns false.
        if (claim == null || !claim.isMember(member)) {
            return false;
        }
        Set<UUID> members = new LinkedHashSet<UUID>(claim.members());
        members.remove(member);
        Claim updated = claim.withMembers(members);
        replace(updated);
        for (ClaimListener listener : listeners) {
            listener.onMemberRemoved(updated, member);
        }
        return true;
    }

    /** {@code true}, если приватка реально изменилась. */
    public boolean setLoadSuspended(int id, boolean suspended) {
        Claim claim = claims.get(id);
        // Setting the current value is a no-op: it returns false and sends no event.
        if (claim == null || claim.loadSuspended() == suspended) {
            return false;
        }
        Claim updated = claim.withLoadSuspended(suspended);
        replace(updated);
        for (ClaimListener listener : listeners) {
            listener.onLoadSuspendedChanged(updated);
        }
        return true;
    }

    /** {@code true}, если приватка реально изменилась. */
    public boolean setHostileMobs(int id, boolean enabled) {
        Claim claim = claims.get(id);
        if (claim == null || claim.hostileMobs() == enabled) {
            return false;
        }
        Claim updated = claim.withHostileMobs(enabled);
        replace(updated);
        for (ClaimListener listener : listeners) {
            listener.onHostileMobsChanged(updated);
        }
        return true;
    }

    /** Удаляет приватку и возвращает её, либо {@code empty}, если id неизвестен. */
    public Optional<Claim> delete(int id) {
        // The removed instance carries the same area that was indexed, so index.remove clears
        // exactly its chunks.
        Claim claim = claims.remove(id);
        if (claim == null) {
            return Optional.empty();
        }
        index.remove(claim);
        for (ClaimListener listener : listeners) {
            listener.onDeleted(claim);
        }
        return Optional.of(claim);
    }

    /**
     * Every path that adds a new area goes through here, keeping the map and the index in step.
     */
    private void put(Claim claim) {
        claims.put(claim.id(), claim);
        index.add(claim);
    }

    // Область не меняется, поэтому индекс обновлять не нужно.
    private void replace(Claim updated) {
        // Valid only for copies made by the with* methods, which all keep the original area.
        claims.put(updated.id(), updated);
    }
}
