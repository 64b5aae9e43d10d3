/*
 * Holds one player's mutable subscription, keyed by a UUID that never changes. stateAt derives the
 * state from two instants: ACTIVE strictly before expiresAt, then GRACE strictly before
 * graceDeadline, otherwise LAPSED; NONE is never returned here. History only grows through
 * addHistory and is read through an unmodifiable view. endProcessed scans it to tell whether the
 * end of the current term has been recorded. Setters for required fields reject null, while
 * graceDeadline and keepClaims accept null to clear.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Одна запись подписки игрока.
 *
 * <p>Ключ — UUID, ник — кеш для отображения. Подписка активна при
 * {@code now < expiresAt}; срок грейса и оставляемые приваты хранятся в записи.
 */
public final class Subscription {
    private final UUID uuid;
    private String nick;
    private SubscriptionTier tier;
    private Instant startedAt;
    private Instant expiresAt;
    /** null — грейс не назначен. */
    private Instant graceDeadline;
    /** id приватов, выбранных к сохранению на время грейса; null — не выбраны. */
    private List<Integer> keepClaims;
    /** История действий. */
    private final List<HistoryEntry> history = new ArrayList<>();

    public Subscription(UUID uuid, String nick, SubscriptionTier tier,
                        Instant startedAt, Instant expiresAt) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.nick = Objects.requireNonNull(nick, "nick");
        this.tier = Objects.requireNonNull(tier, "tier");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    public UUID uuid() {
        return uuid;
    }

    public String nick() {
        return nick;
    }

    public SubscriptionTier tier() {
        return tier;
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant expiresAt() {
        return expiresAt;
    }

    public Optional<Instant> graceDeadline() {
        return Optional.ofNullable(graceDeadline);
    }

    public Optional<List<Integer>> keepClaims() {
        // Returns a read-only view of the stored list, not a copy. An empty stored list yields a
        // present Optional, distinct from null.
        return keepClaims == null
            ? Optional.empty() : Optional.of(Collections.unmodifiableList(keepClaims));
    }

    public List<HistoryEntry> history() {
        return Collections.unmodifiableList(history);
    }

    /** Состояние в заданный момент времени. */
    public SubscriptionState stateAt(Instant now) {
        if (activeAt(now)) {
            return SubscriptionState.ACTIVE;
        }
        // Example: with expiresAt 10:00 and graceDeadline 12:00, the state at 10:00 exactly is
        // GRACE and at 12:00 it is LAPSED. Without a deadline, the state goes straight to LAPSED.
        return inGraceAt(now) ? SubscriptionState.GRACE : SubscriptionState.LAPSED;
    }

    public boolean activeAt(Instant now) {
        return now.isBefore(expiresAt);
    }

    public boolean inGraceAt(Instant now) {
        return graceDeadline != null && now.isBefore(graceDeadline);
    }

    /**
     * Обработано ли окончание текущего срока: в истории есть {@code expire}
     * или {@code remove} не раньше {@code expiresAt}.
     */
    public boolean endProcessed() {
        for (HistoryEntry entry : history) {
            boolean endAction = HistoryEntry.EXPIRE.equals(entry.action())
                    || HistoryEntry.REMOVE.equals(entry.action());
            // An end entry counts only at or after expiresAt. After setExpiresAt moves the term
            // later, an older expire entry stops counting and the end is unprocessed again.
            if (endAction && !entry.at().isBefore(expiresAt)) {
                return true;
            }
        }
        return false;
    }

    public void setNick(String nick) {
        this.nick = Objects.requireNonNull(nick, "nick");
    }

    public void setTier(SubscriptionTier tier) {
        this.tier = Objects.requireNonNull(tier, "tier");
    }

    public void setStartedAt(Instant startedAt) {
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    public void setGraceDeadline(Instant graceDeadline) {
        this.graceDeadline = graceDeadline;
    }

    public void setKeepClaims(List<Integer> keepClaims) {
        // Copying keeps later changes to the caller's list from reaching this record; null clears
        // the selection.
        this.keepClaims = keepClaims == null ? null : new ArrayList<>(keepClaims);
    }

    public void addHistory(HistoryEntry entry) {
        // Entries are kept in insertion order, and endProcessed scans them in that order.
        history.add(Objects.requireNonNull(entry, "entry"));
    }
}
