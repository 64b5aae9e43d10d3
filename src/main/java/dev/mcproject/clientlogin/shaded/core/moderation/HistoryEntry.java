/*
 * Wraps a punishment with an optional removal mark. The entry counts as in force only while it is
 * unremoved and the punishment itself has not expired. Entries are immutable, so Moderation swaps
 * in the copy that removed() returns.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

import java.time.Instant;
import java.util.Objects;

/** Запись истории: наказание и, если оно отменено, когда и кем. */
public final class HistoryEntry {

  private final Punishment punishment;
  /**
   * removedAt and removedBy are set together by removed(); the constructor does not check that
   * they match.
   */
  private final Instant removedAt; // null — не отменено
  private final String removedBy;

  public HistoryEntry(Punishment punishment, Instant removedAt, String removedBy) {
    this.punishment = Objects.requireNonNull(punishment, "punishment");
    this.removedAt = removedAt;
    this.removedBy = removedBy;
  }

  public Punishment punishment() {
    return punishment;
  }

  public Instant removedAt() {
    return removedAt;
  }

  public String removedBy() {
    return removedBy;
  }

  /** Копия с отметкой об отмене. */
  HistoryEntry removed(Instant at, String by) {
    return new HistoryEntry(punishment, at, by);
  }

  /** Действует ли сейчас: не отменено и не истекло. */
  boolean activeAt(Instant now) {
    // A removed entry stays inactive even before until, so unban and unmute can end a term early.
    return removedAt == null && punishment.activeAt(now);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof HistoryEntry)) return false;
    HistoryEntry other = (HistoryEntry) o;
    return punishment.equals(other.punishment)
        && Objects.equals(removedAt, other.removedAt)
        && Objects.equals(removedBy, other.removedBy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(punishment, removedAt, removedBy);
  }
}
