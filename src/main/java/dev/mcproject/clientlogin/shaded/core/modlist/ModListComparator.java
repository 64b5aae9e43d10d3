package dev.mcproject.clientlogin.shaded.core.modlist;

import dev.mcproject.clientlogin.shaded.core.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Сверяет клиентский манифест с белым списком.
 */
public final class ModListComparator {

    /** Идентификатор Forge в белом списке. */
    static final String FORGE = "forge";

    private ModListComparator() {}

    /**
     * Одна строка «расхождение версий»: мод есть и у клиента, и в белом
     * списке, но версии разные.
     */
    public static final class VersionMismatch {

        private final String modId;
        private final String expected;
        private final String actual;

        /**
         * Field order is modId, expected, actual, but describe() prints the actual version before
         * the expected one.
         */
        VersionMismatch(String modId, String expected, String actual) {
            this.modId = modId;
            this.expected = expected;
            this.actual = actual;
        }

        public String modId() {
            return modId;
        }

        public String expected() {
            return expected;
        }

        public String actual() {
            return actual;
        }

        public String describe() {
            return modId + ": прислано " + actual + ", ожидается " + expected;
        }
    }

    /**
     * Итог сверки. Списки в конструкторе оборачиваются в неизменяемые
     * представления.
     */
    public static final class Result {

        private final String packVersion;
        private final List<String> missing;
        private final List<String> extra;
        private final List<VersionMismatch> differentVersions;
        private final String toleratedForgeVersion;
        private final Map<String, String> optionalMods;

        Result(String packVersion,
               List<String> missing,
               List<String> extra,
               List<VersionMismatch> differentVersions,
               String toleratedForgeVersion,
               Map<String, String> optionalMods) {
            this.packVersion = packVersion;
            // These are read-only views, not copies; compare builds fresh lists and never touches
            // them after construction.
            this.missing = Collections.unmodifiableList(missing);
            this.extra = Collections.unmodifiableList(extra);
            this.differentVersions = Collections.unmodifiableList(differentVersions);
            this.toleratedForgeVersion = toleratedForgeVersion;
            this.optionalMods = Collections.unmodifiableMap(optionalMods);
        }

        /**
         * Версия Forge, пропущенная по поблажке ({@code
         * modlist.acceptedForgeVersions}), или {@code null}, если такой не
         * было. Терпимый forge в {@link #differentVersions} не попадает.
         */
        public String toleratedForgeVersion() {
            return toleratedForgeVersion;
        }

        /**
         * Лишние моды, допущенные как необязательные ({@code
         * modlist.optionalMods}). В {@link #extra} такой мод не попадает,
         * {@link #matches()} от него не зависит.
         */
        public Map<String, String> optionalMods() {
            return optionalMods;
        }

        /**
         * Была ли какая-то поблажка: пропущенный forge и/или лишние
         * необязательные моды. {@link #matches()} от этого не зависит.
         */
        public boolean hasTolerated() {
            // Tolerated items never make matches() false; this only reports that some leniency was
            // used.
            return toleratedForgeVersion != null || !optionalMods.isEmpty();
        }

        /** Однострочное описание поблажек. */
        public String toleranceSummary() {
            List<String> parts = new ArrayList<>();
            if (toleratedForgeVersion != null) {
                parts.add("forge " + toleratedForgeVersion);
            }
            if (!optionalMods.isEmpty()) {
                List<String> mods = new ArrayList<>();
                for (Map.Entry<String, String> mod : optionalMods.entrySet()) {
                    mods.add(mod.getKey() + " " + mod.getValue());
                }
                parts.add("необязательные моды: " + String.join(", ", mods));
            }
            // Returns an empty string when nothing was tolerated.
            return String.join("; ", parts);
        }

        /**
         * Only strict discrepancies count; tolerated forge and optional mods are ignored here.
         */
        public boolean matches() {
            return missing.isEmpty() && extra.isEmpty() && differentVersions.isEmpty();
        }

        public String packVersion() {
            return packVersion;
        }

        public List<String> missing() {
            return missing;
        }

        public List<String> extra() {
            return extra;
        }

        public List<VersionMismatch> differentVersions() {
            return differentVersions;
        }

        /**
         * Сообщение об отказе; ссылка на установку добавляется, только если
         * она задана.
         */
        public String rejectionMessage(String installUrl) {
            // A blank or whitespace-only link counts as absent, and a present link is trimmed
            // before use.
            if (installUrl != null && !installUrl.trim().isEmpty()) {
                return Messages.ru().get("modlist.mismatch", packVersion, installUrl.trim());
            }
            return Messages.ru().get("modlist.mismatch.nolink", packVersion);
        }

        /**
         * Однострочное описание расхождений: лишние, отсутствующие и моды
         * с другой версией.
         */
        public String summary() {
            List<String> parts = new ArrayList<>();
            if (!extra.isEmpty()) {
                parts.add("лишние: " + String.join(", ", extra));
            }
            if (!missing.isEmpty()) {
                parts.add("отсутствуют: " + String.join(", ", missing));
            }
            if (!differentVersions.isEmpty()) {
                List<String> versions = new ArrayList<>();
                for (VersionMismatch mismatch : differentVersions) {
                    versions.add(mismatch.describe());
                }
                parts.add("другая версия: " + String.join("; ", versions));
            }
            // Part order is fixed: extra, then missing, then different versions. Tolerated items
            // never appear here, so a tolerated-only result still reads as matching.
            return parts.isEmpty() ? "совпадает" : String.join("; ", parts);
        }
    }

    /**
     * Читаемый вид набора модов: {@code id 1.0, id 2.0}, отсортированный по
     * modid. Пустой набор — одно тире, а не пустая строка.
     */
    public static String describeMods(Map<String, String> mods) {
        if (mods.isEmpty()) {
            return "—";
        }
        List<String> entries = new ArrayList<>();
        // The sorted key copy gives stable output whatever map type is passed, e.g. {b=2, a=1}
        // gives "a 1, b 2".
        for (String modId : new TreeSet<>(mods.keySet())) {
            entries.add(modId + " " + mods.get(modId));
        }
        return String.join(", ", entries);
    }

    /**
     * Строгое сравнение: отсутствуют / лишние / другая версия, без поблажек
     * ({@link ModListTolerance#NONE}).
     */
    public static Result compare(ModListWhitelist whitelist, Map<String, String> clientMods) {
        return compare(whitelist, clientMods, ModListTolerance.NONE);
    }

    /**
     * Сравнение по белому списку с поблажкой {@link ModListTolerance}.
     * Принятое расхождение версии forge попадает в
     * {@link Result#toleratedForgeVersion()}, а не в
     * {@link Result#differentVersions()}; лишние необязательные моды — в
     * {@link Result#optionalMods()}, а не в {@link Result#extra()}.
     */
    public static Result compare(ModListWhitelist whitelist,
                                 Map<String, String> clientMods,
                                 ModListTolerance tolerance) {
        List<String> missing = new ArrayList<>();
        List<VersionMismatch> different = new ArrayList<>();
        String toleratedForge = null;

        // The whitelist map keeps file order, so missing and different follow the whitelist's
        // order, while extra and optional below are sorted by modid.
        for (Map.Entry<String, String> expected : whitelist.mods().entrySet()) {
            String actual = clientMods.get(expected.getKey());
            // A client entry that maps to null is reported as missing, not as a version mismatch.
            if (actual == null) {
                missing.add(expected.getKey());
            } else if (!actual.equals(expected.getValue())) {
                // Tolerance applies only to the "forge" key and only once versions differ. At that
                // point acceptsForge's equality clause is always false, so only the
                // accepted-version set decides.
                if (FORGE.equals(expected.getKey())
                        && tolerance.acceptsForge(expected.getValue(), actual)) {
                    // A map holds at most one "forge" key, so this is assigned at most once.
                    toleratedForge = actual;
                } else {
                    different.add(new VersionMismatch(expected.getKey(), expected.getValue(), actual));
                }
            }
        }

        List<String> extra = new ArrayList<>();
        Map<String, String> optional = new TreeMap<>();
        for (String modId : new TreeSet<>(clientMods.keySet())) {
            // Whitelisted mods were fully judged in the first loop. Listing one as optional
            // therefore never excuses it being missing or having another version.
            if (whitelist.mods().containsKey(modId)) {
                continue;
            }
            // Optional ids are matched exactly against client modids, including case.
            if (tolerance.isOptional(modId)) {
                optional.put(modId, clientMods.get(modId));
            } else {
                extra.add(modId);
            }
        }

        return new Result(whitelist.packVersion(), missing, extra, different, toleratedForge, optional);
    }
}
