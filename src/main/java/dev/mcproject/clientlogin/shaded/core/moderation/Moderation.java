/*
 * Keeps an in-memory journal of history entries and answers which ban or mute is in force for a
 * nick. give() first marks the newest active entry of the same type as removed, then appends the
 * new one; unban and unmute mark that entry removed. Queries scan with the clock's current time,
 * so expiry needs no cleanup. give and a successful remove call the change handler, while restore
 * does not.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

import dev.mcproject.clientlogin.shaded.core.util.Clock;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Журнал наказаний. Время берётся из {@link Clock}. Каждое изменение зовёт обработчик, заданный
 * через {@link #setOnChange(Runnable)}.
 *
 * <p>Бан и мут живут независимо, каждый активен по самому свежему действующему наказанию. Навсегда
 * — только через {@link #banForever}.
 */
public final class Moderation {

  private final Clock clock;
  private final List<HistoryEntry> entries = new ArrayList<>();
  /**
   * A no-op default lets give and remove call it before any handler is set.
   */
  private Runnable onChange = () -> {};

  public Moderation(Clock clock) {
    this.clock = clock;
  }

  public void setOnChange(Runnable onChange) {
    this.onChange = onChange;
  }

  /** Бан на срок. */
  public Punishment ban(String nick, Duration duration, String reason, String by) {
    // A null duration means forever, which only banForever issues, so the timed path refuses it
    // with an admin-readable error.
    if (duration == null) {
      throw new ModerationException(
          "Бан навсегда - только администратор: /ban <ник> <причина>");
    }
    // check throws IllegalArgumentException for zero, negative or over-365-day terms.
    PunishmentTerm.check(duration);
    return give(nick, PunishmentType.BAN, clock.now().plus(duration), reason, by);
  }

  /** Бан навсегда. */
  public Punishment banForever(String nick, String reason, String by) {
    return give(nick, PunishmentType.BAN, null, reason, by);
  }

  /** Мут только на срок. */
  public Punishment mute(String nick, Duration duration, String reason, String by) {
    if (duration == null) {
      throw new ModerationException("Мут - только на срок: 30m, 12h, 7d");
    }
    PunishmentTerm.check(duration);
    return give(nick, PunishmentType.MUTE, clock.now().plus(duration), reason, by);
  }

  /** Снять действующий бан. false — снимать было нечего. */
  public boolean unban(String nick, String by) {
    return remove(nick, PunishmentType.BAN, by);
  }

  /** Снять действующий мут. false — снимать было нечего. */
  public boolean unmute(String nick, String by) {
    return remove(nick, PunishmentType.MUTE, by);
  }

  public Optional<Punishment> activeBan(String nick) {
    return active(nick, PunishmentType.BAN).map(i -> entries.get(i).punishment());
  }

  public Optional<Punishment> activeMute(String nick) {
    return active(nick, PunishmentType.MUTE).map(i -> entries.get(i).punishment());
  }

  public List<HistoryEntry> history(String nick) {
    // Punishment stores nicks lowercased, so lowercasing the query makes "Steve" and "steve" find
    // the same entries.
    String key = key(nick);
    List<HistoryEntry> result = new ArrayList<>();
    for (HistoryEntry entry : entries) {
      if (entry.punishment().nick().equals(key)) result.add(entry);
    }
    // A new list in journal order, including removed and expired entries, and empty when the nick
    // has none.
    return result;
  }

  /** Весь журнал — для хранилища. */
  List<HistoryEntry> allEntries() {
    return Collections.unmodifiableList(entries);
  }

  /**
   * Replaces the journal wholesale without firing the change handler.
   */
  void restore(List<HistoryEntry> loaded) {
    entries.clear();
    entries.addAll(loaded);
  }

  private Punishment give(
      String nick, PunishmentType type, Instant until, String reason, String by) {
    Instant now = clock.now();
    // Выдача наказания снимает предыдущее того же типа.
    Optional<Integer> previous = active(nick, type);
    if (previous.isPresent()) {
      entries.set(
          previous.get(),
          entries.get(previous.get()).removed(now, by));
    }
    Punishment punishment = new Punishment(nick, type, until, reason, by, now);
    // Appending keeps newer entries later, which the backward scan in active() relies on.
    entries.add(new HistoryEntry(punishment, null, null));
    onChange.run();
    return punishment;
  }

  private boolean remove(String nick, PunishmentType type, String by) {
    Optional<Integer> index = active(nick, type);
    if (!index.isPresent()) return false;
    entries.set(index.get(), entries.get(index.get()).removed(clock.now(), by));
    onChange.run();
    return true;
  }

  /** Индекс самой свежей действующей записи по нику и типу. */
  private Optional<Integer> active(String nick, PunishmentType type) {
    String key = key(nick);
    Instant now = clock.now();
    // With an expired mute at index 0 and an active mute at 3, the scan returns 3 first.
    for (int i = entries.size() - 1; i >= 0; i--) {
      HistoryEntry entry = entries.get(i);
      Punishment punishment = entry.punishment();
      if (punishment.nick().equals(key)
          && punishment.type() == type
          && entry.activeAt(now)) {
        return Optional.of(i);
      }
    }
    return Optional.empty();
  }

  private static String key(String nick) {
    // A null nick throws NullPointerException here.
    return nick.toLowerCase(Locale.ROOT);
  }
}
