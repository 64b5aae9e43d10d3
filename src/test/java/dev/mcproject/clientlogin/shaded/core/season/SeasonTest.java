/*
 * Checks how a season notice file becomes a notice with a login message, and how the season start
 * tracker handles notices. Malformed notices produce one warning and no notice. The tracker needs
 * load() before process() does anything. Its first processed notice sets a baseline, and only a
 * higher active season later counts as a new one. It persists the last active season in its state
 * file across restarts. A state file that fails to load leaves the tracker not ready and the file
 * bytes unchanged.
 */
package dev.mcproject.clientlogin.shaded.core.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcproject.clientlogin.shaded.core.season.SeasonNotice.State;
import dev.mcproject.clientlogin.shaded.core.season.SeasonStartTracker.Outcome;
import dev.mcproject.clientlogin.shaded.core.util.Clock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeasonTest {

    /**
     * A fixed instant, so anything the tracker stamps with the clock is the same on every run.
     */
    private static final Clock CLOCK = () -> Instant.parse("2024-06-01T10:00:00Z");

    @Test
    void announcedNoticeAndNewSeasonStart(@TempDir Path dir) throws IOException {
        Path noticeFile = dir.resolve("season.json");
        Files.write(noticeFile, ("{\"schemaVersion\":1,\"season\":3,\"state\":\"ANNOUNCED\","
                + "\"wipeAt\":\"2024-06-15T18:00:00Z\"}").getBytes(StandardCharsets.UTF_8));
        List<String> warnings = new ArrayList<>();
        // read() reports problems through the warning callback and returns an empty Optional
        // instead of throwing, so orElseThrow here fails the test if the notice was rejected.
        SeasonNotice notice = SeasonNotice.read(noticeFile, warnings::add).orElseThrow();
        assertTrue(warnings.isEmpty());
        // The wipe instant of 18:00 UTC appears as 21:00, three hours later, with the date in
        // day.month.year order.
        assertEquals(Optional.of("Сезон 3 скоро закончится: вайп 15.06.2024 21:00 МСК"), notice.loginMessage());

        Path state = dir.resolve("season-state.json");
        SeasonStartTracker tracker = new SeasonStartTracker(state, CLOCK);
        tracker.load();
        List<Integer> started = new ArrayList<>();
        // No state file exists yet, so the first notice only records a baseline and the listener
        // is not called.
        assertEquals(Outcome.BASELINE, tracker.process(notice, started::add));
        assertEquals(Outcome.NONE, tracker.process(SeasonNotice.of(3, State.ACTIVE, null), started::add));
        // Season 4 is above the stored 3, so the listener receives exactly 4.
        assertEquals(Outcome.NEW_SEASON, tracker.process(SeasonNotice.of(4, State.ACTIVE, null), started::add));
        assertEquals(List.of(4), started);

        // A second tracker on the same state file stands in for a server restart; its
        // lastActiveSeason can only come from what the first tracker saved.
        SeasonStartTracker restarted = new SeasonStartTracker(state, CLOCK);
        restarted.load();
        assertEquals(OptionalInt.of(4), restarted.lastActiveSeason());
        assertEquals(Outcome.NONE, restarted.process(SeasonNotice.of(4, State.ACTIVE, null), started::add));
        // A lower season number is neither reported as new nor lowers the stored value, which
        // stays 4.
        assertEquals(Outcome.NONE, restarted.process(SeasonNotice.of(2, State.ACTIVE, null), started::add));
        assertEquals(OptionalInt.of(4), restarted.lastActiveSeason());
    }

    @Test
    void badNoticesGiveWarningAndNothing(@TempDir Path dir) throws Exception {
        List<String> warnings = new ArrayList<>();
        assertTrue(SeasonNotice.read(dir.resolve("none.json"), warnings::add).isEmpty());
        // A missing file counts as one warning, which is why the final count adds 1 to the bad
        // texts.
        assertEquals(1, warnings.size());

        // In order: ANNOUNCED without wipeAt, an unparseable wipeAt on ANNOUNCED, a lowercase
        // state, season 0, a fractional season, schemaVersion 2, a fractional schemaVersion, no
        // schemaVersion, and truncated JSON.
        String[] bad = {
            "{\"schemaVersion\":1,\"season\":3,\"state\":\"ANNOUNCED\"}",
            "{\"schemaVersion\":1,\"season\":3,\"state\":\"ANNOUNCED\",\"wipeAt\":\"15.06.2024\"}",
            "{\"schemaVersion\":1,\"season\":3,\"state\":\"active\"}",
            "{\"schemaVersion\":1,\"season\":0,\"state\":\"ACTIVE\"}",
            "{\"schemaVersion\":1,\"season\":3.5,\"state\":\"ACTIVE\"}",
            "{\"schemaVersion\":2,\"season\":3,\"state\":\"ACTIVE\"}",
            "{\"schemaVersion\":1.5,\"season\":3,\"state\":\"ACTIVE\"}",
            "{\"season\":3,\"state\":\"ACTIVE\"}",
            "{\"schemaVersion\":1,\"season\":3,\"state\":\"ACTIVE\"",
        };
        Path file = dir.resolve("season.json");
        for (String text : bad) {
            // parse() throws for each text, while read() on the same content swallows the error,
            // returns empty and adds one warning.
            assertThrows(SeasonNotice.InvalidNoticeException.class, () -> SeasonNotice.parse(text), text);
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            assertTrue(SeasonNotice.read(file, warnings::add).isEmpty(), text);
        }
        assertEquals(1 + bad.length, warnings.size());

        // Unlike ANNOUNCED, an ACTIVE notice tolerates an unparseable wipeAt: the value is dropped
        // and no login message is produced.
        SeasonNotice active = SeasonNotice.parse(
                "{\"schemaVersion\":1,\"season\":3,\"state\":\"ACTIVE\",\"wipeAt\":\"потом\"}");
        assertTrue(active.wipeAt().isEmpty());
        assertTrue(active.loginMessage().isEmpty());
    }

    @Test
    void verifyingFirstRunAndBrokenStateFile(@TempDir Path dir) throws IOException {
        SeasonStartTracker tracker = new SeasonStartTracker(dir.resolve("a.json"), CLOCK);
        List<Integer> started = new ArrayList<>();
        // process() before load() returns NONE, and the VERIFYING case below shows the listener is
        // not called for it.
        assertEquals(Outcome.NONE, tracker.process(SeasonNotice.of(5, State.ACTIVE, null), started::add),
                "not loaded yet");
        tracker.load();
        // On a first run with a VERIFYING notice for season 5, the baseline is stored as 4, one
        // below. The later ACTIVE 5 therefore counts as a new season.
        assertEquals(Outcome.BASELINE, tracker.process(SeasonNotice.of(5, State.VERIFYING, null), started::add));
        assertEquals(OptionalInt.of(4), tracker.lastActiveSeason());
        assertEquals(Outcome.NEW_SEASON, tracker.process(SeasonNotice.of(5, State.ACTIVE, null), started::add));
        assertEquals(List.of(5), started);

        Path broken = dir.resolve("b.json");
        // A negative lastActiveSeason makes load() throw IOException.
        Files.write(broken, "{\"schemaVersion\":1,\"lastActiveSeason\":-1}".getBytes(StandardCharsets.UTF_8));
        SeasonStartTracker refused = new SeasonStartTracker(broken, CLOCK);
        assertThrows(IOException.class, refused::load);
        // The failed load leaves the tracker not ready, so season 6 is ignored, the listener list
        // stays [5], and the broken file is not overwritten.
        assertFalse(refused.ready());
        assertEquals(Outcome.NONE, refused.process(SeasonNotice.of(6, State.ACTIVE, null), started::add));
        assertEquals(List.of(5), started);
        assertEquals("{\"schemaVersion\":1,\"lastActiveSeason\":-1}",
                new String(Files.readAllBytes(broken), StandardCharsets.UTF_8));
    }
}
