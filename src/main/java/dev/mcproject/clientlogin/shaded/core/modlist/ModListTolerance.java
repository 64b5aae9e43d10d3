package dev.mcproject.clientlogin.shaded.core.modlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Поблажка к строгой сверке списка модов:
 * <ol>
 *   <li>дополнительно принятые версии Forge;</li>
 *   <li>лишние моды, допускаемые как необязательные.</li>
 * </ol>
 * Задаётся через {@code modlist.acceptedForgeVersions} и
 * {@code modlist.optionalMods}; значения очищаются в {@link #of}.
 */
public final class ModListTolerance {

    /** Минимальный номер сборки Forge, который может быть принят. */
    public static final int MIN_FORGE_BUILD = 2860;

    /** Префикс допустимой ветки Forge. */
    public static final String FORGE_LINE = "14.23.5.";

    /** Версия Forge вида 14.23.5.&lt;номер&gt;; номер сборки — в первой группе. */
    private static final Pattern FORGE_VERSION = Pattern.compile("14\\.23\\.5\\.(\\d{1,6})");

    /** Отсутствие поблажки: лишних версий forge и необязательных модов нет. */
    public static final ModListTolerance NONE =
            new ModListTolerance(Collections.emptySet(), Collections.emptySet(), Collections.emptyList());

    private final Set<String> forgeVersions;
    private final Set<String> optionalMods;
    private final List<String> warnings;

    private ModListTolerance(Set<String> forgeVersions, Set<String> optionalMods, List<String> warnings) {
        this.forgeVersions = Collections.unmodifiableSet(forgeVersions);
        this.optionalMods = Collections.unmodifiableSet(optionalMods);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    /**
     * Разбор двух секций конфига. Принимаются только версии Forge вида
     * {@code 14.23.5.<номер>} с номером не меньше {@link #MIN_FORGE_BUILD};
     * остальные отбрасываются с записью в {@link #warnings}. Пустые и
     * {@code null}-значения пропускаются.
     */
    public static ModListTolerance of(Collection<String> forgeVersions, Collection<String> optionalMods) {
        Set<String> forge = new LinkedHashSet<>();
        List<String> warnings = new ArrayList<>();
        int listed = 0;
        // Both collections must be non-null; a null collection throws NullPointerException in the
        // loop.
        for (String raw : forgeVersions) {
            String version = raw == null ? "" : raw.trim();
            if (version.isEmpty()) {
                continue;
            }
            // Only non-blank entries are counted, so a list of blanks produces no "nothing
            // suitable" warning.
            listed++;
            Matcher m = FORGE_VERSION.matcher(version);
            // matches() requires the whole string to fit the pattern. The group is at most 6
            // digits, so parseInt cannot overflow. For example, 14.23.5.2860 is accepted, while
            // 14.23.5.2859 and 14.23.5.2860-beta are rejected with a warning.
            if (m.matches() && Integer.parseInt(m.group(1)) >= MIN_FORGE_BUILD) {
                // LinkedHashSet drops duplicates and keeps the first-seen order.
                forge.add(version);
            } else {
                warnings.add("modlist.acceptedForgeVersions: " + version
                        + " не принимается по конституции 1.2.0 (нужна "
                        + FORGE_LINE + "<номер> с номером ≥ " + MIN_FORGE_BUILD + ")");
            }
        }
        if (listed > 0 && forge.isEmpty()) {
            warnings.add("modlist.acceptedForgeVersions: ни одной подходящей сборки — "
                    + "допускается только версия из белого списка сборки");
        }

        Set<String> optional = new LinkedHashSet<>();
        for (String raw : optionalMods) {
            String modId = raw == null ? "" : raw.trim();
            // Ids are trimmed before storing, so " jei " and "jei" are the same entry.
            if (!modId.isEmpty()) {
                optional.add(modId);
            }
        }

        return new ModListTolerance(forge, optional, warnings);
    }

    /**
     * Принимается ли версия Forge: либо совпала со сборкой, либо прошла поблажку.
     */
    public boolean acceptsForge(String expected, String actual) {
        // actual must be non-null, or equals throws; compare only calls this with a non-null
        // client version.
        return actual.equals(expected) || forgeVersions.contains(actual);
    }

    /** Допущен ли лишний мод как необязательный. */
    public boolean isOptional(String modId) {
        return optionalMods.contains(modId);
    }

    /** Принятые версии Forge, прошедшие валидацию. */
    public Set<String> forgeVersions() {
        return forgeVersions;
    }

    /** Принятые необязательные моды, прошедшие очистку. */
    public Set<String> optionalMods() {
        return optionalMods;
    }

    /** Замечания про отброшенные значения. */
    public List<String> warnings() {
        return warnings;
    }
}
