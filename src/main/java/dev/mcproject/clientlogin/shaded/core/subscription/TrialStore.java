/*
 * Persists trial records as a JSON object holding a trials array, using a JsonFileStore for file
 * access. load rebuilds Trial objects from the array in file order and turns any malformed entry
 * into an IOException naming the file. save replaces the whole array from the given collection.
 * Both sides use the same three string fields: uuid, nick and startedAt.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.store.JsonFileStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Файл реестра пробных периодов.
 *
 * <pre>
 * { "trials": [
 *     {"uuid":"...","nick":"...","startedAt":"..."}
 *   ] }
 * </pre>
 */
public final class TrialStore {

    public static final int SCHEMA_VERSION = 1;

    private final JsonFileStore file;

    public TrialStore(Path path) {
        this.file = new JsonFileStore(path, SCHEMA_VERSION, java.util.Collections.emptyMap());
    }

    public Path path() {
        return file.file();
    }

    public Collection<Trial> load() throws IOException {
        Optional<JsonObject> root = file.read();
        // No data from the store gives an immutable empty list, not an error.
        if (!root.isPresent()) {
            return Collections.emptyList();
        }
        try {
            JsonElement list = root.get().get("trials");
            // A missing or non-array trials value marks the file as corrupt rather than empty.
            if (list == null || !list.isJsonArray()) {
                throw new JsonParseException("нет массива trials");
            }
            List<Trial> result = new ArrayList<>();
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                result.add(new Trial(
                        UUID.fromString(string(json, "uuid")),
                        string(json, "nick"),
                        Json.parseInstant(string(json, "startedAt"))
                ));
            }
            return result;
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException ex) {
            throw new IOException(file.file() + ": неверная запись пробного периода: " + ex.getMessage(), ex);
        }
    }

    /**
     * Entries are written in the iteration order of the given collection, and the whole array is
     * rebuilt on every call.
     */
    public void save(Collection<Trial> trials) throws IOException {
        JsonArray list = new JsonArray();
        for (Trial trial : trials) {
            JsonObject json = new JsonObject();
            json.addProperty("uuid", trial.uuid().toString());
            json.addProperty("nick", trial.nick());
            json.addProperty("startedAt", Json.formatInstant(trial.startedAt()));
            list.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("trials", list);
        file.write(root);
    }

    /**
     * Only JSON string values are accepted; missing keys, nulls and numbers throw
     * JsonParseException, which load converts.
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("нет строкового поля " + key);
        }
        return value.getAsString();
    }
}
