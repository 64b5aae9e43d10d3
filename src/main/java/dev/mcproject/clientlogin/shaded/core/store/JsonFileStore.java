package dev.mcproject.clientlogin.shaded.core.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * JSON-файл данных с версией схемы: цепочка миграций, backup перед миграцией
 * и атомарная запись с fsync.
 *
 * <p>{@link #write} ставит {@code schemaVersion} текущей версии первым
 * полем. {@link #read} выполняет миграции в памяти и пишет результат на диск
 * только после успеха всей цепочки. Backup кладётся рядом с файлом, в имени —
 * старая версия и временной штамп.
 *
 * <p>Более новая версия, невозможный номер, отсутствие миграции или битый JSON
 * вызывают ошибку; файл при этом не меняется.
 *
 * <p>Блокировки файла нет: параллельные read-modify-write могут потерять
 * изменения.
 */
public final class JsonFileStore {
    /** Ключ версии схемы в документе. */
    public static final String SCHEMA_VERSION = "schemaVersion";

    /** Неподдерживаемая версия схемы; файл при этом не меняется. */
    public static final class UnsupportedSchemaException extends IOException {
        private static final long serialVersionUID = 1L;
        private final int foundVersion;

        /**
         * foundVersion is -1 when the field is missing or not an integer.
         */
        UnsupportedSchemaException(Path file, int foundVersion, String reason) {
            super(file + ": " + reason);
            this.foundVersion = foundVersion;
        }

        public int foundVersion() {
            return foundVersion;
        }
    }

    /** Перевод документа из версии step в step + 1. */
    @FunctionalInterface
    public interface Migration {
        /**
         * Receives a document without schemaVersion; any schemaVersion it returns is dropped
         * before the next step.
         */
        JsonObject migrate(JsonObject document);
    }

    static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path file;
    private final int currentVersion;
    private final Map<Integer, Migration> migrations;

    public JsonFileStore(Path file, int currentVersion, Map<Integer, Migration> migrations) {
        this.file = file;
        this.currentVersion = currentVersion;
        // Copied, so later changes to the caller's map do not reach this store.
        this.migrations = Collections.unmodifiableMap(new HashMap<>(migrations));
    }

    public Path file() {
        return file;
    }

    /**
     * Читает документ. Файла нет — пустой {@link Optional}.
     * Выполняет цепочку миграций и, если она понадобилась, сохраняет
     * текущую версию с backup.
     */
    public Optional<JsonObject> read() throws IOException {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        JsonObject root;
        try {
            root = Json.parseObject(text);
        } catch (JsonParseException e) {
            throw new IOException(file + ": повреждённый JSON: " + e.getMessage(), e);
        }
        int version = schemaVersionOf(root);
        // Более новую версию не понижаем.
        if (version > currentVersion) {
            throw new UnsupportedSchemaException(file, version,
                    "schemaVersion " + version + " новее поддерживаемой " + currentVersion);
        }
        // Zero and negative versions are rejected before any migration lookup.
        if (version < 1) {
            throw new UnsupportedSchemaException(file, version,
                    "неверная schemaVersion " + version);
        }
        // The current version is returned as parsed, with no write.
        if (version == currentVersion) {
            return Optional.of(root);
        }
        // Вся цепочка в памяти; на диск — только после успеха.
        JsonObject migrated = copyWithoutVersion(root);
        // The map key is the source version: from 1 to current 3, entries 1 and 2 run.
        for (int step = version; step < currentVersion; step++) {
            Migration migration = migrations.get(step);
            if (migration == null) {
                // The error carries the file's version, not the step that has no migration.
                throw new UnsupportedSchemaException(file, version,
                        "нет миграции schemaVersion " + step + " -> " + (step + 1));
            }
            migrated = copyWithoutVersion(migration.migrate(migrated));
        }
        // The backup is taken before write replaces the file; if the copy fails, nothing is
        // written.
        backup(version);
        write(migrated);
        // Re-reads the file as stored; the second read ends at the version == currentVersion
        // branch.
        return read();
    }

    /** write-temp -> fsync -> move с REPLACE_EXISTING и по возможности ATOMIC_MOVE. */
    public void write(JsonObject document) throws IOException {
        // A new object puts schemaVersion first; the caller's document is left unchanged.
        JsonObject root = new JsonObject();
        root.addProperty(SCHEMA_VERSION, currentVersion);
        for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
            if (!SCHEMA_VERSION.equals(entry.getKey())) {
                root.add(entry.getKey(), entry.getValue());
            }
        }
        byte[] bytes = Json.toPrettyString(root).getBytes(StandardCharsets.UTF_8);
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temp file sits in the target directory; a leftover .tmp is truncated and reused.
        Path temp = parent.resolve(file.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temp,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A single write may take fewer bytes than remain, so it loops until the buffer is
            // empty.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Data and metadata reach the disk before the rename, so the final name never points
            // at unwritten content.
            channel.force(true);
        }
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Атомарный rename не поддерживается: обычная замена.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Копия перед миграцией: {@code файл.v<было>.<время>.bak}. */
    private void backup(int oldVersion) throws IOException {
        // The stamp is local time to the second; Files.copy without REPLACE_EXISTING fails if that
        // name already exists.
        String name = file.getFileName() + ".v" + oldVersion + "." + LocalDateTime.now().format(BACKUP_STAMP) + ".bak";
        Files.copy(file, file.resolveSibling(name), StandardCopyOption.COPY_ATTRIBUTES);
    }

    private int schemaVersionOf(JsonObject root) throws UnsupportedSchemaException {
        JsonElement element = root.get(SCHEMA_VERSION);
        // A string such as "2" is rejected; only JSON numbers count.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new UnsupportedSchemaException(file, -1, "нет целого поля " + SCHEMA_VERSION);
        }
        double value = element.getAsDouble();
        // 2.0 is accepted as 2, 2.5 is rejected; values beyond int range saturate in the cast.
        if (value != Math.rint(value)) {
            throw new UnsupportedSchemaException(file, -1, SCHEMA_VERSION + " не целое число");
        }
        return (int) value;
    }

    /** Копия верхнего уровня без ключа версии. */
    private static JsonObject copyWithoutVersion(JsonObject source) {
        // Shallow copy: nested objects are shared with source, so changing them in place also
        // changes source.
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!SCHEMA_VERSION.equals(entry.getKey())) {
                copy.add(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }
}
