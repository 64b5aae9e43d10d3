/*
 * Reads and writes the whole subscription list as one JSON document through a JsonFileStore, under
 * the single key subscriptions. load asks the file for its root object, turns each array element
 * into a Subscription via read, and rethrows any parsing failure as an IOException naming the
 * file. save does the reverse through write and hands the finished root to the file store in one
 * write call. write and read use the same field names, and optional fields that write emits as
 * JSON null are read back as unset.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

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
 * JSON-файл подписок - общий для Plus и Pro.
 *
 * <pre>
 * {
 *   "subscriptions": [
 *     { "uuid": "...", "nick": "...", "tier": "plus",
 *       "startedAt": "...",
 *       "expiresAt": "...",
 *       "graceDeadline": null,
 *       "keepClaims": null,
 *       "history": [
 *         {"at":"...","by":"...","action":"...","tier":"plus"}
 *       ] }
 *   ]
 * }
 * </pre>
 */
public final class SubscriptionStore {

    public static final int SCHEMA_VERSION = 1;

    private final JsonFileStore file;

    public SubscriptionStore(Path path) {
        this.file = new JsonFileStore(path, SCHEMA_VERSION, java.util.Collections.emptyMap());
    }

    public Path path() {
        return file.file();
    }

    /** Загружает записи. Нет данных - пустой список. Ошибка - {@link IOException}. */
    public Collection<Subscription> load() throws IOException {
        // An empty Optional from the file store means there is no data, which yields an immutable
        // empty list rather than an error.
        Optional<JsonObject> root = file.read();
        if (!root.isPresent()) {
            return Collections.emptyList();
        }
        try {
            List<Subscription> result = new ArrayList<>();
            // A root without a subscriptions key, or with a non-array value there, is treated as
            // corrupt rather than as empty.
            JsonElement list = root.get().get("subscriptions");
            if (list == null || !list.isJsonArray()) {
                throw new JsonParseException("нет массива subscriptions");
            }
            // Each element must be a JSON object; Gson's getAsJsonObject throws
            // IllegalStateException otherwise, and the catch below converts it.
            for (JsonElement element : list.getAsJsonArray()) {
                result.add(read(element.getAsJsonObject()));
            }
            return result;
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException ex) {
            throw new IOException(file.file() + ": неверная запись подписки: " + ex.getMessage(), ex);
        }
    }

    /** Полностью перезаписывает файл записями {@code subscriptions}. */
    public void save(Collection<Subscription> subscriptions) throws IOException {
        JsonArray list = new JsonArray();
        for (Subscription sub : subscriptions) {
            list.add(write(sub));
        }
        JsonObject root = new JsonObject();
        root.add("subscriptions", list);
        file.write(root);
    }

    /**
     * Always writes graceDeadline and keepClaims, as JSON null when unset, while a history item
     * leaves out tier entirely when the entry has none.
     */
    private static JsonObject write(Subscription sub) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", sub.uuid().toString());
        json.addProperty("nick", sub.nick());
        json.addProperty("tier", sub.tier().id());
        json.addProperty("startedAt", Json.formatInstant(sub.startedAt()));
        json.addProperty("expiresAt", Json.formatInstant(sub.expiresAt()));
        json.add("graceDeadline", sub.graceDeadline().isPresent()
                ? new com.google.gson.JsonPrimitive(Json.formatInstant(sub.graceDeadline().get()))
                : JsonNull.INSTANCE);
        if (sub.keepClaims().isPresent()) {
            JsonArray keep = new JsonArray();
            for (int id : sub.keepClaims().get()) {
                keep.add(new com.google.gson.JsonPrimitive(id));
            }
            json.add("keepClaims", keep);
        } else {
            json.add("keepClaims", JsonNull.INSTANCE);
        }

        JsonArray history = new JsonArray();
        for (HistoryEntry entry : sub.history()) {
            JsonObject item = new JsonObject();
            item.addProperty("at", Json.formatInstant(entry.at()));
            item.addProperty("by", entry.by());
            item.addProperty("action", entry.action());
            entry.tier().ifPresent(tier -> item.addProperty("tier", tier.id()));
            history.add(item);
        }
        json.add("history", history);
        return json;
    }

    private static Subscription read(JsonObject json) {
        // A record with no tier, or a null tier, is loaded as PRO; an unknown tier id still fails
        // the whole load.
        Subscription sub = new Subscription(
                UUID.fromString(string(json, "uuid")),
                string(json, "nick"),
                tier(json).orElse(SubscriptionTier.PRO),
                Json.parseInstant(string(json, "startedAt")),
                Json.parseInstant(string(json, "expiresAt"))
        );
        // Treats a missing key and an explicit null the same way, as no grace deadline, matching
        // what write emits.
        JsonElement grace = json.get("graceDeadline");
        if (grace != null && !grace.isJsonNull()) {
            sub.setGraceDeadline(Json.parseInstant(grace.getAsString()));
        }
        JsonElement keep = json.get("keepClaims");
        if (keep != null && !keep.isJsonNull()) {
            List<Integer> ids = new ArrayList<>();
            // Each id is read with getAsInt, so keepClaims is expected to be an array of numbers.
            for (JsonElement id : keep.getAsJsonArray()) {
                ids.add(id.getAsInt());
            }
            sub.setKeepClaims(ids);
        }
        // A record without a history field loads with no history entries instead of failing.
        JsonElement history = json.get("history");
        if (history != null && !history.isJsonNull()) {
            for (JsonElement element : history.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                // Unlike the subscription itself, a history entry without tier gets null rather
                // than defaulting to PRO.
                sub.addHistory(new HistoryEntry(
                        Json.parseInstant(string(item, "at")),
                        string(item, "by"),
                        string(item, "action"),
                        tier(item).orElse(null)
                ));
            }
        }
        return sub;
    }

    /**
     * Returns empty for a missing or null tier; otherwise SubscriptionTier.parse matches the id
     * case-insensitively, so "PLUS" reads as PLUS, and an unmatched id throws JsonParseException.
     */
    private static Optional<SubscriptionTier> tier(JsonObject json) {
        JsonElement value = json.get("tier");
        if (value == null || value.isJsonNull()) {
            return Optional.empty();
        }
        String id = value.getAsString();
        return Optional.of(SubscriptionTier.parse(id)
                .orElseThrow(() -> new JsonParseException("неизвестный уровень подписки " + id)));
    }

    /**
     * Requires a JSON string primitive: a number such as 123, a null or a missing key all throw
     * JsonParseException.
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("нет строкового поля " + key);
        }
        return value.getAsString();
    }
}
