/*
 * Tests how a client's mod list, a map of mod id to version, is judged against a server whitelist
 * read from JSON, with and without a tolerance that accepts extra forge builds and optional mods.
 * Comparison yields a Result listing extra, missing and differently versioned mods, plus summaries
 * and the message shown to a rejected player. Other tests feed malformed whitelists, which must
 * raise InvalidWhitelistException, and messy tolerance input, which is cleaned with warnings.
 */
package dev.mcproject.clientlogin.shaded.core.modlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModListComparatorTest {

    /**
     * Pack 2.4 with three required mods; forge is pinned to build 2859.
     */
    private static final String WHITELIST = "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":"
            + "{\"forge\":\"14.23.5.2859\",\"jei\":\"4.16\",\"ae2\":\"rv6\"}}";

    @Test
    void clientListIsJudgedAgainstWhitelistFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("whitelist.json");
        Files.write(file, WHITELIST.getBytes(StandardCharsets.UTF_8));
        ModListWhitelist whitelist = ModListWhitelist.read(file);
        // Accepts forge build 2860 besides the whitelisted one, and journeymap as an optional
        // extra.
        ModListTolerance tolerance = ModListTolerance.of(List.of("14.23.5.2860"), List.of("journeymap"));
        Map<String, String> client = Map.of("forge", "14.23.5.2860", "jei", "4.15",
                "journeymap", "5.7", "optifine", "HD_U");

        ModListComparator.Result result = ModListComparator.compare(whitelist, client, tolerance);
        assertFalse(result.matches());
        // Tolerated entries stay out of the summary: forge 2860 and journeymap pass, leaving
        // optifine extra, ae2 missing and jei at the wrong version.
        assertEquals("лишние: optifine; отсутствуют: ae2; другая версия: jei: прислано 4.15, ожидается 4.16",
                result.summary());
        // Tolerated items are reported on their own, forge first and then optional mods with their
        // versions.
        assertEquals("forge 14.23.5.2860; необязательные моды: journeymap 5.7", result.toleranceSummary());
        // The link is trimmed and appended; a blank link falls back to asking the player to update
        // and reconnect.
        assertEquals("Ваша сборка не совпадает с сервером - нужна версия сборки 2.4. "
                + "Установите её: https://example.org/pack", result.rejectionMessage(" https://example.org/pack "));
        assertEquals("Ваша сборка не совпадает с сервером - нужна версия сборки 2.4. "
                + "Обновите сборку и подключитесь заново", result.rejectionMessage("  "));

        // Without tolerance the same forge is a plain version mismatch and journeymap is extra.
        ModListComparator.Result strict = ModListComparator.compare(whitelist, client);
        assertNull(strict.toleratedForgeVersion());
        assertEquals(List.of("journeymap", "optifine"), strict.extra());
        assertEquals("forge", strict.differentVersions().get(0).modId());

        // Every required mod at an accepted version plus an optional extra counts as a match that
        // used tolerance.
        ModListComparator.Result ok = ModListComparator.compare(whitelist,
                Map.of("forge", "14.23.5.2860", "jei", "4.16", "ae2", "rv6", "journeymap", "5.7"), tolerance);
        assertTrue(ok.matches());
        assertTrue(ok.hasTolerated());
        assertEquals("совпадает", ok.summary());
    }

    @Test
    void invalidWhitelistIsRefused() throws Exception {
        // Each must be refused: not an object, truncated, schemaVersion missing, a string, 2 or
        // 1.5, packVersion blank or a number, mods not an object, a version that is a number or
        // null, and no mods at all.
        String[] bad = {
            "[1]",
            "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\"}",
            "{\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":\"1\",\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":2,\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":1.5,\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":1,\"packVersion\":\" \",\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":1,\"packVersion\":24,\"mods\":{\"jei\":\"4.16\"}}",
            "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":[\"jei\"]}",
            "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":{\"jei\":4.16}}",
            "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":{\"jei\":null}}",
            "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":{}}",
        };
        for (String text : bad) {
            assertThrows(InvalidWhitelistException.class, () -> ModListWhitelist.parse(text), text);
        }
        // schemaVersion 1.0 is accepted as 1, an empty version string is allowed, and mods keep
        // file order.
        ModListWhitelist whole = ModListWhitelist.parse(
                "{\"schemaVersion\":1.0,\"packVersion\":\"2.4\",\"mods\":{\"b\":\"1\",\"a\":\"\"}}");
        assertEquals(List.of("b", "a"), List.copyOf(whole.mods().keySet()));
    }

    @Test
    void toleranceEdges() throws Exception {
        ModListTolerance tolerance = ModListTolerance.of(
                Arrays.asList("14.23.5.2860", " 14.23.5.2860 ", "14.23.5.2859", "14.23.5.2860-beta",
                        "14.23.4.2860", "", null),
                Arrays.asList(" jei ", "", null));
        // Duplicates after trimming collapse to one, blank and null entries drop silently, and the
        // other three builds are refused with one warning each.
        assertEquals(Set.of("14.23.5.2860"), tolerance.forgeVersions());
        assertEquals(3, tolerance.warnings().size());
        assertEquals(Set.of("jei"), tolerance.optionalMods());

        ModListTolerance none = ModListTolerance.of(List.of("14.23.5.1"), List.of());
        // A lone refused build also produces a warning that nothing usable is left; a blank-only
        // list produces no warnings.
        assertEquals(2, none.warnings().size(), "rejected build plus 'nothing suitable'");
        assertTrue(ModListTolerance.of(List.of(" "), List.of()).warnings().isEmpty());

        // Tolerance excuses neither a missing optional mod that the whitelist names nor another
        // mod reporting an accepted forge build; optional ids match case exactly.
        ModListWhitelist whitelist = ModListWhitelist.parse(
                "{\"schemaVersion\":1,\"packVersion\":\"2.4\",\"mods\":{\"jei\":\"4.16\",\"core\":\"1\"}}");
        // Core reports the accepted forge build and JEI differs from jei only in case: core is
        // still a version mismatch, JEI is extra and lowercase jei is missing.
        ModListComparator.Result result = ModListComparator.compare(whitelist,
                Map.of("core", "14.23.5.2860", "JEI", "4.16"), tolerance);
        assertEquals(List.of("jei"), result.missing());
        assertEquals(List.of("JEI"), result.extra());
        assertEquals("core", result.differentVersions().get(0).modId());
        assertFalse(result.hasTolerated());
    }
}
