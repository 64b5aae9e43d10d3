/*
 * Keeps the last accepted list of site subscriptions and its ETag in a JSON file through
 * JsonFileStore, tagged with SCHEMA_VERSION. save writes fetchedAt, etag and an items array. load
 * reads them back through SiteRecord.parse and turns any shape error into an IOException. merge is
 * a static helper that combines two record lists by lowercase nick.
 */
package dev.mcproject.clientlogin.shaded.core.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.store.JsonFileStore;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Дисковый кэш подписок с сайта вместе с последним ETag. Секретов в кэше
 * нет — только данные, которые сайт сам же и отдал.
 */
public final class SubscriptionCache {

    /** Версия формата кэша. */
    public static final int SCHEMA_VERSION = 1;

    /** То, что лежит в кэше: последний принятый ответ и его ETag. */
    public static final class Snapshot {

        private final String etag;
        private final Instant fetchedAt;
        private final List<SiteRecord> items;

        public Snapshot(String etag, Instant fetchedAt, List<SiteRecord> items) {
            this.etag = etag;
            this.fetchedAt = fetchedAt;
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // reach the snapshot and items() cannot be modified.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
        }

        /** ETag следующего {@code If-None-Match}; {@code null}, если сайт его не дал. */
        public String etag() {
            return etag;
        }

        public Instant fetchedAt() {
            return fetchedAt;
        }

        public List<SiteRecord> items() {
            return items;
        }
    }

    private final JsonFileStore file;

    public SubscriptionCache(Path path) {
        this.file = new JsonFileStore(path, SCHEMA_VERSION, Collections.emptyMap());
    }

    public Path path() {
        return file.file();
    }

    /** Файла нет — это ещё не ошибка (так бывает до первого удачного запроса). */
    public Optional<Snapshot> load() throws IOException {
        // When the store yields no object, load returns empty instead of failing.
        Optional<JsonObject> root = file.read();
        if (!root.isPresent()) {
            return Optional.empty();
        }
        try {
            JsonObject json = root.get();
            List<SiteRecord> items = new ArrayList<>();
            // A missing "items" key gives null here, so the loop throws NullPointerException, and
            // a non-array gives ClassCastException. A non-object element makes getAsJsonObject
            // throw IllegalStateException. The catch below turns all of these into an IOException.
            for (JsonElement element : json.getAsJsonArray("items")) {
                items.add(SiteRecord.parse(element.getAsJsonObject()));
            }
            // Both an absent key and JSON null become a null ETag. save writes a null ETag as JSON
            // null, so the value survives a round trip.
            JsonElement etag = json.get("etag");
            return Optional.of(new Snapshot(
                    etag == null || etag.isJsonNull() ? null : etag.getAsString(),
                    Json.parseInstant(SiteRecord.string(json, "fetchedAt")),
                    items
            ));
        } catch (JsonParseException | IllegalStateException
                | ClassCastException | NullPointerException e) {
            // The file path is added so that a corrupt cache can be traced to its file.
            throw new IOException(file.file() + ": неверный кэш подписок: " + e.getMessage(), e);
        }
    }

    public void save(Snapshot snapshot) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("fetchedAt", Json.formatInstant(snapshot.fetchedAt()));
        root.addProperty("etag", snapshot.etag());
        JsonArray items = new JsonArray();
        for (SiteRecord record : snapshot.items()) {
            items.add(record.toJson());
        }
        root.add("items", items);
        file.write(root);
    }

    /**
     * Накладывает {@code fresh} поверх {@code cached} по нику (регистронезависимо;
     * остаётся запись из {@code fresh}).
     */
    public static List<SiteRecord> merge(Collection<SiteRecord> cached,
                                         Collection<SiteRecord> fresh) {
        // LinkedHashMap keeps insertion order, and a put on an existing key keeps that key's
        // position. For cached [Alice, bob] and fresh [BOB, carol] the result is [Alice, BOB,
        // carol]. Cached entries missing from fresh are kept, and within fresh the last duplicate
        // wins.
        Map<String, SiteRecord> byNick = new LinkedHashMap<>();
        for (SiteRecord record : cached) {
            // Locale.ROOT keeps case folding independent of the JVM's default locale.
            byNick.put(record.nick().toLowerCase(Locale.ROOT), record);
        }
        for (SiteRecord record : fresh) {
            byNick.put(record.nick().toLowerCase(Locale.ROOT), record);
        }
        return new ArrayList<>(byNick.values());
    }
}
