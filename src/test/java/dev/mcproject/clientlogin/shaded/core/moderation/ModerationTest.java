/*
 * Exercises the moderation core: bans and mutes keyed by nick regardless of case, their Russian
 * player messages, unbanning, history, replacement by a newer punishment, expiry, term parsing
 * limits, and saving and loading through the JSON store. Time comes from the mutable now field,
 * which the Moderation instance reads through its supplier, so a test moves the clock by assigning
 * now. A load that meets a bad file must throw IOException and leave the in-memory state
 * unchanged.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {

  private static final Instant T0 = Instant.parse("2024-03-01T09:00:00Z");

  private Instant now = T0;
  private final Moderation moderation = new Moderation(() -> now);

  @Test
  void banMuteUnbanHistoryAndStoreRoundTrip(@TempDir Path dir) throws IOException {
    // Counts onChange calls; a one-element array because the lambda cannot assign a local
    // variable.
    int[] changes = {0};
    moderation.setOnChange(() -> changes[0]++);
    moderation.ban("Steve", PunishmentTerm.parse("7d"), "гриф", "admin");
    moderation.mute("steve", PunishmentTerm.parse("30m"), "флуд", "mod");

    Punishment ban = moderation.activeBan("STEVE").orElseThrow();
    // 09:00Z plus 7 days is 8 March 09:00Z, shown as 12:00 МСК, which is UTC+3; the mute's 30
    // minutes likewise give 12:30.
    assertEquals("Вы забанены до 08.03.2024 12:00 МСК. Причина: гриф", ban.playerMessage());
    assertEquals("Вам запрещено писать в чат до 01.03.2024 12:30 МСК. Причина: флуд",
        moderation.activeMute("Steve").orElseThrow().playerMessage());

    now = T0.plusSeconds(60);
    assertTrue(moderation.unban("Steve", "admin2"));
    // A second unban finds nothing active and returns false.
    assertFalse(moderation.unban("Steve", "admin2"));
    assertTrue(moderation.activeBan("Steve").isEmpty());
    assertTrue(moderation.activeMute("Steve").isPresent(), "unban leaves the mute");
    // Three changes: the ban, the mute and the first unban; the failed unban does not fire the
    // callback.
    assertEquals(3, changes[0]);

    List<HistoryEntry> history = moderation.history("steve");
    assertEquals(2, history.size());
    // History lists the ban first, now closed at the unban time and by whoever lifted it; the mute
    // is still open.
    assertEquals(now, history.get(0).removedAt());
    assertEquals("admin2", history.get(0).removedBy());
    assertNull(history.get(1).removedAt());

    ModerationStore store = new ModerationStore(dir.resolve("punishments.json"));
    store.save(moderation);
    Moderation loaded = new Moderation(() -> now);
    store.load(loaded);
    assertEquals(history, loaded.history("Steve"));
    assertEquals("флуд", loaded.activeMute("steve").orElseThrow().reason());
    assertTrue(loaded.activeBan("steve").isEmpty());
  }

  @Test
  void newerPunishmentReplacesActiveOneAndExpiresAtItsUntil() {
    moderation.ban("alex", Duration.ofDays(7), "гриф", "admin");
    now = T0.plusSeconds(10);
    Punishment shorter = moderation.ban("alex", Duration.ofHours(1), "смягчено", "senior");
    assertEquals(shorter, moderation.activeBan("alex").orElseThrow());
    HistoryEntry replaced = moderation.history("alex").get(0);
    // The older ban is closed at the moment of replacement and credited to whoever issued the new
    // one.
    assertEquals(now, replaced.removedAt());
    assertEquals("senior", replaced.removedBy());

    // At exactly until the ban is over, and the replaced 7-day ban does not come back.
    now = shorter.until().minusSeconds(1);
    assertTrue(moderation.activeBan("alex").isPresent());
    now = shorter.until();
    assertTrue(moderation.activeBan("alex").isEmpty());
    assertFalse(moderation.unban("alex", "admin"));
  }

  @Test
  void permanentOnlyThroughBanForever(@TempDir Path dir) throws IOException {
    // A null term is refused with ModerationException and records nothing; a permanent ban needs
    // banForever.
    assertThrows(ModerationException.class, () -> moderation.ban("alex", null, "x", "mod"));
    assertThrows(ModerationException.class, () -> moderation.mute("alex", null, "x", "mod"));
    assertTrue(moderation.history("alex").isEmpty());

    moderation.banForever("alex", "читы", "admin");
    ModerationStore store = new ModerationStore(dir.resolve("p.json"));
    store.save(moderation);
    Moderation loaded = new Moderation(() -> now);
    store.load(loaded);
    // Ten years later the loaded permanent ban is still active.
    now = T0.plus(Duration.ofDays(3650));
    Punishment ban = loaded.activeBan("Alex").orElseThrow();
    assertTrue(ban.permanent());
    assertEquals("Вы забанены навсегда. Причина: читы", ban.playerMessage());
  }

  @Test
  void termsOutOfRangeAreRefused() {
    // Parsing trims spaces and ignores the unit's case; 365 days and 8760 hours both equal MAX.
    assertEquals(Duration.ofHours(12), PunishmentTerm.parse(" 12H "));
    assertEquals(PunishmentTerm.MAX, PunishmentTerm.parse("365d"));
    assertEquals(PunishmentTerm.MAX, PunishmentTerm.parse("8760h"));
    // Rejected: zero, anything above 365 days (525601 minutes is one over), a missing unit or
    // number, an unknown unit, a sign, empty and null.
    for (String bad : new String[] {"0m", "366d", "8761h", "525601m", "7", "d", "7w", "-5m", "1234567m", "", null}) {
      assertThrows(IllegalArgumentException.class, () -> PunishmentTerm.parse(bad), bad);
    }
    assertThrows(IllegalArgumentException.class,
        () -> moderation.mute("alex", Duration.ofDays(366), "x", "mod"));
    assertThrows(IllegalArgumentException.class,
        () -> moderation.ban("alex", Duration.ofMinutes(-1), "x", "mod"));
    assertTrue(moderation.history("alex").isEmpty());
  }

  @Test
  void brokenFileIsRefusedWhole(@TempDir Path dir) throws IOException {
    moderation.mute("keep", Duration.ofHours(1), "флуд", "mod");
    Path file = dir.resolve("p.json");
    ModerationStore store = new ModerationStore(file);
    // A valid BAN for nick a; each broken file puts it beside a fault, so applying the file partly
    // would show as an active ban on a.
    String good = "{\"nick\":\"a\",\"type\":\"BAN\",\"until\":null,\"reason\":\"r\",\"by\":\"b\","
        + "\"at\":\"2024-03-01T09:00:00Z\"}";
    // Faults in turn: unknown type, an entry missing fields, an unreadable removedAt, punishments
    // as an object, no punishments, and text cut off.
    String[] broken = {
      "{\"schemaVersion\":1,\"punishments\":[" + good + ",{\"nick\":\"b\",\"type\":\"KICK\","
          + "\"reason\":\"r\",\"by\":\"b\",\"at\":\"2024-03-01T09:00:00Z\"}]}",
      "{\"schemaVersion\":1,\"punishments\":[" + good + ",{\"nick\":\"b\",\"type\":\"BAN\"}]}",
      "{\"schemaVersion\":1,\"punishments\":[" + good.replace("}", ",\"removedAt\":\"вчера\"}") + "]}",
      "{\"schemaVersion\":1,\"punishments\":{}}",
      "{\"schemaVersion\":1}",
      "{\"schemaVersion\":1,\"punishments\":[" + good,
    };
    for (String text : broken) {
      Files.write(file, text.getBytes(StandardCharsets.UTF_8));
      assertThrows(IOException.class, () -> store.load(moderation), text);
      assertEquals(1, moderation.history("keep").size(), text);
      assertTrue(moderation.activeBan("a").isEmpty(), text);
    }
  }
}
