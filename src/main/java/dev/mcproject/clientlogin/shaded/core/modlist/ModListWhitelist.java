/*
 * Turns UTF-8 JSON text into an immutable whitelist holding a pack version and an ordered
 * modid-to-version map. read decodes a file and passes the text to parse, which checks
 * schemaVersion, then packVersion, then mods, throwing InvalidWhitelistException at the first
 * failure. ModListComparator then walks mods() to find missing or mismatched client mods.
 */
package dev.mcproject.clientlogin.shaded.core.modlist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Белый список модов сборки: версия сборки и отображение modid → версия.
 * Класс неизменяем.
 */
public final class ModListWhitelist {

    /** Поддерживаемая версия схемы белого списка. */
    public static final int SCHEMA_VERSION = 1;

    private final String packVersion;
    private final Map<String, String> mods;

    private ModListWhitelist(String packVersion, Map<String, String> mods) {
        this.packVersion = packVersion;
        // The map is built inside parse and is not kept elsewhere, so wrapping it here leaves no
        // path for outside changes.
        this.mods = Collections.unmodifiableMap(mods);
    }

    /** Версия сборки. */
    public String packVersion() {
        return packVersion;
    }

    /** modid → версия, в порядке следования в файле. */
    public Map<String, String> mods() {
        return mods;
    }

    /** Читает белый список из файла в UTF-8. */
    public static ModListWhitelist read(Path file) throws IOException, InvalidWhitelistException {
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Разбор белого списка из строки JSON.
     */
    public static ModListWhitelist parse(String json) throws InvalidWhitelistException {
        JsonObject root;
        try {
            // Only JsonParseException is rewrapped as InvalidWhitelistException; any other
            // exception passes through unchanged.
            root = Json.parseObject(json);
        } catch (JsonParseException e) {
            throw new InvalidWhitelistException("белый список — не JSON-объект: " + e.getMessage(), e);
        }

        JsonElement schema = root.get("schemaVersion");
        if (schema == null || !schema.isJsonPrimitive() || !schema.getAsJsonPrimitive().isNumber()) {
            throw new InvalidWhitelistException("нет целого поля schemaVersion");
        }
        // The number is compared as a double, so both 1 and 1.0 pass, while 1.5 or 2 are rejected
        // and the message quotes the raw value.
        if (schema.getAsDouble() != SCHEMA_VERSION) {
            throw new InvalidWhitelistException(
                    "неизвестная schemaVersion " + schema.getAsString() + " (поддерживается " + SCHEMA_VERSION + ")");
        }

        JsonElement pack = root.get("packVersion");
        // A blank or whitespace-only value is rejected, but the stored packVersion keeps its
        // surrounding spaces, so " 1.2 " is saved as is.
        if (pack == null || !pack.isJsonPrimitive() || !pack.getAsJsonPrimitive().isString()
                || pack.getAsString().trim().isEmpty()) {
            throw new InvalidWhitelistException("нет строкового поля packVersion");
        }

        JsonElement modsElement = root.get("mods");
        if (modsElement == null || !modsElement.isJsonObject()) {
            throw new InvalidWhitelistException("поле mods должно быть объектом modid → версия");
        }

        Map<String, String> mods = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : modsElement.getAsJsonObject().entrySet()) {
            JsonElement version = entry.getValue();
            // JSON numbers are rejected as versions, so 1.0 must be written as "1.0".
            if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isString()) {
                throw new InvalidWhitelistException("версия мода " + entry.getKey() + " должна быть строкой");
            }
            mods.put(entry.getKey(), version.getAsString());
        }
        // This check runs after the loop, so an empty mods object gets past the type check but
        // fails here.
        if (mods.isEmpty()) {
            throw new InvalidWhitelistException("пустой список модов");
        }

        return new ModListWhitelist(pack.getAsString(), mods);
    }
}
