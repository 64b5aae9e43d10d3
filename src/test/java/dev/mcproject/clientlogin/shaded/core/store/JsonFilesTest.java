/*
 * Checks the JSON file helpers: an absent file reads as empty, writes create parent directories
 * and leave no .tmp sibling, and malformed or wrong-schema content throws StoreException. Broken
 * files can be copied to timestamped backups. A migration store upgrades older versions step by
 * step, backs up the old file, and refuses versions it cannot reach. The chat filter store built
 * on these keeps words across restarts; a broken file makes it fall back to its defaults and keep
 * a backup copy.
 */
package dev.mcproject.clientlogin.shaded.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.mcproject.clientlogin.shaded.core.chat.ChatFilterStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonFilesTest {

    @TempDir
    Path dir;

    private List<String> names() throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so the main file comes first and its longer-named backup second.
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void chatFilterFileSurvivesRestartAndBreakage() throws Exception {
        Path file = dir.resolve("chatfilter.json");
        Logger quiet = Logger.getAnonymousLogger();
        // Detaching parent handlers keeps the store's log output out of the test output.
        quiet.setUseParentHandlers(false);
        // Arguments are the file, default words, default exceptions and the logger. An added word
        // is stored in lowercase, and the file is written indented with schemaVersion first.
        ChatFilterStore first = new ChatFilterStore(file, List.of("дурак"), List.of(), quiet);
        assertTrue(first.addWord("Балбес"));
        assertTrue(Files.readString(file).startsWith("{\n  \"schemaVersion\": 1,"), Files.readString(file));
        // A store opened with no defaults still sees the original default word, because it was
        // saved to the file together with the added one.
        assertEquals(List.of("дурак", "балбес"), new ChatFilterStore(file, List.of(), List.of(), quiet).words());

        String broken = "{\"schemaVersion\": 1, \"words\": [\"балбес\"";
        Files.writeString(file, broken);
        // The truncated file makes the store fall back to the defaults passed here, and copy the
        // broken bytes to a .broken.<yyyyMMdd-HHmmss>.bak sibling.
        ChatFilterStore restarted = new ChatFilterStore(file, List.of("дурак"), List.of("дураками"), quiet);
        assertEquals(List.of("дурак"), restarted.words());
        List<String> names = names();
        assertEquals(2, names.size(), names.toString());
        assertTrue(names.get(1).matches("chatfilter\\.json\\.broken\\.\\d{8}-\\d{6}\\.bak"), names.toString());
        assertEquals(broken, Files.readString(dir.resolve(names.get(1))));
        // A fresh store reads the new default exception from the file, so the fallback was also
        // written back to disk.
        assertEquals(List.of("дураками"), new ChatFilterStore(file, List.of(), List.of(), quiet).exceptions());
    }

    @Test
    void readWriteAndBackupOfBrokenFile() throws Exception {
        Path file = dir.resolve("sub").resolve("data.json");
        // Neither the file nor its "sub" directory exists yet.
        assertEquals(Optional.empty(), JsonFiles.read(file));
        assertEquals(Optional.empty(), JsonFiles.backup(file, Clock.systemUTC()));

        JsonObject root = JsonFiles.newRoot();
        root.addProperty("text", "<a> & \"b\"");
        // write() has to create the missing "sub" directory.
        JsonFiles.write(file, root);
        assertEquals(root, JsonFiles.read(file).orElseThrow());
        assertFalse(Files.exists(file.resolveSibling("data.json.tmp")));

        Clock clock = Clock.fixed(Instant.parse("2024-05-01T12:34:56Z"), ZoneOffset.UTC);
        // A truncated object, an array root, schemaVersion 2 and a missing schemaVersion are all
        // rejected.
        for (String bad : new String[]{"{\"schemaVersion\": 1,", "[1]", "{\"schemaVersion\": 2}", "{\"text\": 1}"}) {
            Files.writeString(file, bad);
            assertThrows(StoreException.class, () -> JsonFiles.read(file), bad);
        }
        Path copy = JsonFiles.backup(file, clock).orElseThrow();
        // The backup name comes from the fixed clock in UTC, so 12:34:56 becomes 123456, and the
        // copy holds the last content written.
        assertEquals(file.resolveSibling("data.json.broken.20240501-123456.bak"), copy);
        assertEquals("{\"text\": 1}", Files.readString(copy));
        // The same second again: the earlier copy is kept and no path is reported.
        assertEquals(Optional.empty(), JsonFiles.backup(file, clock));
        assertEquals("{\"text\": 1}", Files.readString(copy));
    }

    @Test
    void migrationChainBacksUpAndRefusesWhatItCannotRead() throws Exception {
        Path file = dir.resolve("store.json");
        String v1 = "{\"schemaVersion\": 1, \"name\": \"x\"}";
        Files.writeString(file, v1);
        // Each step is keyed by the version it upgrades from: 1 renames name to title, and 2 adds
        // count.
        Map<Integer, JsonFileStore.Migration> steps = Map.of(
                1, doc -> { doc.add("title", doc.remove("name")); return doc; },
                2, doc -> { doc.addProperty("count", 0); return doc; });
        // Target version 3 runs both steps, rewrites the file at version 3, and keeps the original
        // as a .v1.<timestamp>.bak copy.
        JsonObject migrated = new JsonFileStore(file, 3, steps).read().orElseThrow();
        assertEquals(3, migrated.get("schemaVersion").getAsInt());
        assertEquals("x", migrated.get("title").getAsString());
        assertFalse(migrated.has("name"));
        assertEquals(0, migrated.get("count").getAsInt());
        assertTrue(Files.readString(file).startsWith("{\n  \"schemaVersion\": 3,"));
        List<String> names = names();
        assertEquals(2, names.size(), names.toString());
        assertTrue(names.get(1).matches("store\\.json\\.v1\\.\\d{8}-\\d{6}\\.bak"), names.toString());
        assertEquals(v1, Files.readString(dir.resolve(names.get(1))));

        // Newer than supported, or no migration for a step: the file and directory stay as they were.
        String v3 = Files.readString(file);
        // A store targeting 2 cannot read a version 3 file and reports the version it found.
        JsonFileStore.UnsupportedSchemaException newer = assertThrows(JsonFileStore.UnsupportedSchemaException.class,
                () -> new JsonFileStore(file, 2, steps).read());
        assertEquals(3, newer.foundVersion());
        // Target 5 has no step from 3, so it is refused too, without rewriting the file or adding
        // a backup.
        assertThrows(JsonFileStore.UnsupportedSchemaException.class, () -> new JsonFileStore(file, 5, steps).read());
        assertEquals(v3, Files.readString(file));
        assertEquals(names, names());
    }
}
