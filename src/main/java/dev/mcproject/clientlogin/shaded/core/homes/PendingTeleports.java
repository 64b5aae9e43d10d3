package dev.mcproject.clientlogin.shaded.core.homes;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Pending teleports with warmup: the player stands still until the deadline,
 * then teleports; moving cancels. "Moving" means a changed dimension or a
 * shift of more than {@link #MAX_SHIFT} blocks on any axis.
 * {@link #start} returns the replaced entry, so a new request replaces the old one.
 */
public final class PendingTeleports {

    /** How far the player may drift on any axis during warmup before the teleport is cancelled. */
    public static final double MAX_SHIFT = 0.5;

    /** Outcome of one {@link #check} tick. */
    public enum Check {
        /** No pending teleport. */
        NONE,
        /** Still counting down and the player is where they started. */
        WAITING,
        /** Warmup finished — teleport now (entry removed). */
        READY,
        /** Player moved — cancelled (entry removed). */
        MOVED
    }

    /** One in-flight teleport intent. */
    public static final class Pending {

        private final UUID player;
        private final TeleportTarget target;
        private final Place start;
        private final Instant deadline;

        Pending(UUID player, TeleportTarget target, Place start, Instant deadline) {
            this.player = player;
            this.target = target;
            this.start = start;
            this.deadline = deadline;
        }

        public UUID player() { return this.player; }
        public TeleportTarget target() { return this.target; }
        public Place start() { return this.start; }
        public Instant deadline() { return this.deadline; }
    }

    /**
     * LinkedHashMap keeps players() in start order. Replacing an entry keeps the player's original
     * position.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();

    /** Starts (or replaces) the player's teleport; returns the replaced entry.
     *  {@code start} is the anchor the movement guard compares against. */
    public Optional<Pending> start(UUID player, TeleportTarget target, Place start,
                                    Instant now, Duration warmup) {
        // The deadline is now plus warmup: a 3 s warmup started at t expires at t+3 s. A zero
        // warmup makes the first check READY if the player has not moved.
        Pending previous = this.pending.put(player,
                new Pending(player, target, start, now.plus(warmup)));
        return Optional.ofNullable(previous);
    }

    public Optional<Pending> get(UUID player) {
        return Optional.ofNullable(this.pending.get(player));
    }

    /** Cancels; returns the removed entry (empty when none was pending). */
    public Optional<Pending> cancel(UUID player) {
        return Optional.ofNullable(this.pending.remove(player));
    }

    /** One tick for {@code player} standing at {@code current}; removes the entry on READY/MOVED. */
    public Check check(UUID player, Place current, Instant now) {
        Pending entry = this.pending.get(player);
        if (entry == null) return Check.NONE;
        // Movement is tested before the deadline, so moving on the tick the warmup ends still
        // cancels.
        if (moved(entry.start, current)) {
            this.pending.remove(player);
            return Check.MOVED;
        }
        // Reaching the deadline exactly counts as READY.
        if (!now.isBefore(entry.deadline)) {
            this.pending.remove(player);
            return Check.READY;
        }
        return Check.WAITING;
    }

    /** True when the player left the start dim or shifted more than {@link #MAX_SHIFT} on any axis. */
    static boolean moved(Place from, Place to) {
        // The limit is exclusive, so a drift of exactly 0.5 still counts as standing. Y is
        // included, so falling or jumping more than half a block cancels.
        return from.dim() != to.dim()
                || Math.abs(from.x() - to.x()) > MAX_SHIFT
                || Math.abs(from.y() - to.y()) > MAX_SHIFT
                || Math.abs(from.z() - to.z()) > MAX_SHIFT;
    }

    public List<UUID> players() {
        // This is a copy, so callers can cancel entries while iterating it.
        return new ArrayList<>(this.pending.keySet());
    }

    public boolean isEmpty() {
        return this.pending.isEmpty();
    }

    /** Drops all pending teleports. */
    public void clear() {
        this.pending.clear();
    }
}
