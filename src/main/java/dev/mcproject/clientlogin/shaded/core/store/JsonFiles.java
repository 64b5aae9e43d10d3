package dev.mcproject.clientlogin.shaded.core.store;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;

/**
 * Простые файлы данных без миграций: схема версии {@value #VERSION} поверх {@link JsonFileStore}.
 */
public final class JsonFiles {
    /** Единственная версия схемы таких файлов. */
    public static final int VERSION = 1;

    private JsonFiles() {
    }

    /**
     * Читает документ. Файла нет — пустой {@link Optional}.
     *
     * @throws StoreException битый JSON, другая schemaVersion или ошибка чтения
     */
    public static Optional<JsonObject> read(Path file) throws StoreException {
        try {
            return store(file).read();
        } catch (IOException e) {
            // Every failure, schema errors included, reaches callers as one checked type.
            throw new StoreException(file + " не прочитан: " + e.getMessage(), e);
        }
    }

    /** Атомарная запись; {@code schemaVersion} ставится первым полем. */
    public static void write(Path file, JsonObject root) throws IOException {
        store(file).write(root);
    }

    /** Пустой документ текущей версии схемы. */
    public static JsonObject newRoot() {
        JsonObject root = new JsonObject();
        root.addProperty(JsonFileStore.SCHEMA_VERSION, VERSION);
        return root;
    }

    /**
     * Копирует нечитаемый файл рядом: {@code файл.broken.<время>.bak}.
     *
     * @return путь копии; пусто, если файла нет или копия не удалась
     */
    public static Optional<Path> backup(Path file, Clock clock) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        // The stamp is in the clock's zone. An existing copy with the same name is kept, and this
        // copy then fails.
        Path copy = file.resolveSibling(file.getFileName() + ".broken."
                + LocalDateTime.now(clock).format(JsonFileStore.BACKUP_STAMP) + ".bak");
        try {
            Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
            return Optional.of(copy);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static JsonFileStore store(Path file) {
        return new JsonFileStore(file, VERSION, Collections.emptyMap());
    }
}
