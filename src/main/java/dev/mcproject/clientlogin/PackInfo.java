/*
 * Reads the installed pack's id and version from a JSON file under the config directory, for use
 * in the ready message. read turns a missing or unreadable file into an empty result, and parse
 * keeps the pair only when both fields are non-empty strings of at most MAX_LENGTH characters.
 * toJson rebuilds the two fields as the object the ready message embeds under "pack".
 */
package dev.mcproject.clientlogin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** The installed pack's id and version, read from the config dir. */
public record PackInfo(String id, String version) {

    /** Path of the pack file, relative to the config dir. */
    public static final String FILE = "mcproject/pack.json";

    /**
     * Longer values count as missing; for example a 65-character version makes the whole result
     * empty.
     */
    static final int MAX_LENGTH = 64;

    /** Reads FILE; anything missing or broken means "no pack info", never an error. */
    public static Optional<PackInfo> read(Path configDir) {
        var file = configDir.resolve(FILE);
        // Directories and absent files give empty without trying to read.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // Malformed JSON is handled inside parse, so only read errors reach the catch.
            return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    static Optional<PackInfo> parse(String text) {
        final JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (JsonParseException e) {
            return Optional.empty();
        }
        // Arrays, plain values and JSON null at the top level all give empty.
        if (root == null || !root.isJsonObject()) {
            return Optional.empty();
        }
        var id = string(root.getAsJsonObject(), "id");
        var version = string(root.getAsJsonObject(), "version");
        // Both fields or nothing.
        return id != null && version != null ? Optional.of(new PackInfo(id, version)) : Optional.empty();
    }

    private static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        // A number such as "version": 2 is refused even though it could be read as text; only JSON
        // strings count.
        if (!primitive.isString()) {
            return null;
        }
        var text = primitive.getAsString();
        return text.isEmpty() || text.length() > MAX_LENGTH ? null : text;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", version);
        return json;
    }
}
