/*
 * Converts the moderation journal to and from a JSON document holding a "punishments" array, with
 * JsonFileStore handling file access and schema version. load turns every array item into a
 * history entry and only then passes the full list to Moderation.restore, so a bad item aborts
 * before the journal changes. When read yields nothing, an empty journal is restored. save
 * rebuilds the whole array from allEntries and writes it in one call.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.store.JsonFileStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Сохранение журнала наказаний через общий {@link JsonFileStore}: битый файл отклоняется целиком,
 * а не молча обнуляется.
 */
public final class ModerationStore {

  /** Версия формата файла наказаний. */
  public static final int SCHEMA_VERSION = 1;

  private final JsonFileStore store;

  public ModerationStore(Path file) {
    this.store = new JsonFileStore(file, SCHEMA_VERSION, Collections.emptyMap());
  }

  public Path file() {
    return store.file();
  }

  /** Загружает журнал в {@code moderation}. */
  public void load(Moderation moderation) throws IOException {
    Optional<JsonObject> document = store.read();
    List<HistoryEntry> entries = new ArrayList<>();
    if (document.isPresent()) {
      JsonElement array = document.get().get("punishments");
      // A missing key, or something other than an array under it, is rejected rather than read as
      // an empty journal.
      if (array == null || !array.isJsonArray()) {
        throw new IOException(store.file() + ": нет списка punishments");
      }
      try {
        for (JsonElement element : array.getAsJsonArray()) {
          entries.add(entry(element.getAsJsonObject()));
        }
      } catch (JsonParseException | IllegalStateException | IllegalArgumentException
          | NullPointerException e) {
        // A missing field surfaces as NullPointerException from item.get, and an unknown type name
        // as IllegalArgumentException from valueOf. Either is rewrapped as an IOException naming
        // the file.
        throw new IOException(
            store.file() + ": неверная запись наказания: " + e.getMessage(), e);
      }
    }
    moderation.restore(entries);
  }

  /** Сохраняет весь журнал из {@code moderation}. */
  public void save(Moderation moderation) throws IOException {
    JsonArray array = new JsonArray();
    for (HistoryEntry entry : moderation.allEntries()) {
      Punishment p = entry.punishment();
      JsonObject item = new JsonObject();
      item.addProperty("nick", p.nick());
      item.addProperty("type", p.type().name());
      // A null until is written as JSON null, which entry() reads back as a permanent ban.
      item.addProperty("until", p.until() == null ? null : Json.formatInstant(p.until()));
      item.addProperty("reason", p.reason());
      item.addProperty("by", p.by());
      item.addProperty("at", Json.formatInstant(p.at()));
      // Removal fields appear only on removed entries, and entry() treats their absence as not
      // removed.
      if (entry.removedAt() != null) {
        item.addProperty("removedAt", Json.formatInstant(entry.removedAt()));
        item.addProperty("removedBy", entry.removedBy());
      }
      array.add(item);
    }
    JsonObject document = new JsonObject();
    document.add("punishments", array);
    store.write(document);
  }

  private static HistoryEntry entry(JsonObject item) {
    JsonElement until = item.get("until");
    // The Punishment constructor lowercases the nick again, so mixed-case nicks in the file load
    // normalised.
    Punishment punishment =
        new Punishment(
            item.get("nick").getAsString(),
            PunishmentType.valueOf(item.get("type").getAsString()),
            until == null || until.isJsonNull() ? null : Json.parseInstant(until.getAsString()),
            item.get("reason").getAsString(),
            item.get("by").getAsString(),
            Json.parseInstant(item.get("at").getAsString()));
    JsonElement removedAt = item.get("removedAt");
    if (removedAt == null || removedAt.isJsonNull()) return new HistoryEntry(punishment, null, null);
    // removedBy is required only once removedAt is present; if it is missing, NullPointerException
    // rejects the whole load.
    return new HistoryEntry(
        punishment, Json.parseInstant(removedAt.getAsString()), item.get("removedBy").getAsString());
  }
}
