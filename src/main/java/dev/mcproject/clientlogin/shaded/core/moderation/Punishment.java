/*
 * Immutable value for one ban or mute: who, until when, why, by whom and when it was issued. The
 * constructor lowercases the nick and rejects null in every field except until, where null means
 * no end. activeAt decides expiry. playerMessage renders a player-facing text and toString a
 * compact form with the raw instant. Equality covers all six fields, so HistoryEntry compares
 * punishments by content.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

import dev.mcproject.clientlogin.shaded.core.util.TimeFormat;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

/** Одно наказание: бан или мут на срок либо навсегда. */
public final class Punishment {

  private final String nick; // в нижнем регистре
  private final PunishmentType type;
  private final Instant until; // null — навсегда (бан)
  private final String reason;
  private final String by;
  private final Instant at;

  public Punishment(
      String nick, PunishmentType type, Instant until, String reason, String by, Instant at) {
    // Lowercasing with Locale.ROOT here is what lets Moderation match nicks case-insensitively
    // regardless of system locale.
    this.nick = Objects.requireNonNull(nick, "nick").toLowerCase(Locale.ROOT);
    this.type = Objects.requireNonNull(type, "type");
    this.until = until;
    this.reason = Objects.requireNonNull(reason, "reason");
    this.by = Objects.requireNonNull(by, "by");
    this.at = Objects.requireNonNull(at, "at");
  }

  public String nick() {
    return nick;
  }

  public PunishmentType type() {
    return type;
  }

  public Instant until() {
    return until;
  }

  public String reason() {
    return reason;
  }

  public String by() {
    return by;
  }

  public Instant at() {
    return at;
  }

  /** Бессрочное (только бан). */
  public boolean permanent() {
    return until == null;
  }

  /** Действует ли в момент {@code now}. Мутов навсегда нет, поэтому для мута until задан. */
  public boolean activeAt(Instant now) {
    // The end instant itself is not active: with until at 12:00, now 11:59 gives true and 12:00
    // gives false.
    return until == null || now.isBefore(until);
  }

  /** Сообщение игроку с причиной. */
  public String playerMessage() {
    String term =
        until == null ? " навсегда" : " до " + TimeFormat.dateTime(until);
    // Any type other than BAN, that is MUTE, gets the chat message.
    String what = type == PunishmentType.BAN ? "Вы забанены" : "Вам запрещено писать в чат";
    return what + term + ". Причина: " + reason;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Punishment)) return false;
    Punishment other = (Punishment) o;
    // Nicks are compared after lowercasing, so "Steve" and "steve" with the other fields equal are
    // equal punishments.
    return nick.equals(other.nick)
        && type == other.type
        && Objects.equals(until, other.until)
        && reason.equals(other.reason)
        && by.equals(other.by)
        && at.equals(other.at);
  }

  @Override
  public int hashCode() {
    return Objects.hash(nick, type, until, reason, by, at);
  }

  @Override
  public String toString() {
    return type
        + " "
        + nick
        + (until == null ? " навсегда" : " до " + until)
        + ": "
        + reason
        + " ("
        + by
        + ")";
  }
}
