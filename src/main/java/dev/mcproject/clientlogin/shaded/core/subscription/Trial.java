/*
 * Immutable record of one player's trial: UUID, nick and start instant, each required to be
 * non-null and with no setters.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Запись пробного периода игрока.
 */
public final class Trial {

    private final UUID uuid;
    private final String nick;
    private final Instant startedAt;

    /**
     * A null argument throws NullPointerException naming the field; TrialStore.load catches it and
     * reports the file as corrupt.
     */
    public Trial(UUID uuid, String nick, Instant startedAt) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.nick = Objects.requireNonNull(nick, "nick");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
    }

    public UUID uuid() {
        return uuid;
    }

    /** Ник на момент начала триала. */
    public String nick() {
        return nick;
    }

    /** Время старта триала. */
    public Instant startedAt() {
        return startedAt;
    }
}
