package dev.mcproject.clientlogin.shaded.core.totp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mcproject.clientlogin.shaded.core.store.JsonFiles;
import dev.mcproject.clientlogin.shaded.core.store.StoreException;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Хранилище зашифрованных секретов второго фактора в отдельном файле.
 *
 * <p>Сами коды не пишутся. Повторное использование кода отсекается через {@code lastUsedStep} —
 * номер 30-секундного шага.
 */
public final class TotpStore {

    private final Path file;
    private final SecretCipher cipher;
    private final Logger logger;

    /**
     * LinkedHashMap keeps the file's order, so every save rewrites entries in that order and
     * findByNick returns matches in it.
     */
    private final Map<UUID, StaffRecord> records = new LinkedHashMap<>();
    // Файл прочитан без ошибок. Пока нет, запись на диск не выполняется, чтобы не затереть
    // нечитаемый файл пустым состоянием.
    private boolean loaded;

    public TotpStore(Path file, SecretCipher cipher) {
        this(file, cipher, Logger.getLogger("authguard"));
    }

    public TotpStore(Path file, SecretCipher cipher, Logger logger) {
        this.file = file;
        this.cipher = cipher;
        this.logger = logger;
        // Loading happens only here, so availability is fixed at construction. Nothing in this
        // class reloads the file.
        load();
    }

    private void load() {
        try {
            Optional<JsonObject> root = JsonFiles.read(file);
            // An empty read result, or a root without "staff", gives an empty store that still
            // counts as loaded.
            JsonObject staff = root.isPresent() ? root.get().getAsJsonObject("staff") : null;
            if (staff != null) {
                for (Map.Entry<String, JsonElement> e : staff.entrySet()) {
                    JsonObject value = e.getValue().getAsJsonObject();
                    records.put(UUID.fromString(e.getKey()), new StaffRecord(
                            value.get("nick").getAsString(),
                            value.get("secret").getAsString(),
                            Instant.parse(value.get("enrolledAt").getAsString()),
                            value.get("lastUsedStep").getAsLong()));
                }
            }
            loaded = true;
        } catch (StoreException | RuntimeException ex) {
            // One malformed entry (bad UUID, missing field, unparsable timestamp) discards every
            // record, not just that one.
            records.clear();
            loaded = false;
            logger.log(Level.SEVERE, "totp.json не прочитан: второй фактор модерации недоступен,"
                    + " файл не перезаписывается до исправления", ex);
        }
    }

    /** Файл прочитан без ошибок. */
    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Хранилище пригодно к работе: прочитано и есть шифр.
     */
    public synchronized boolean isAvailable() {
        // A loaded store without a cipher still answers contains, findByNick and remove, but
        // cannot enrol or decrypt.
        return loaded && cipher != null;
    }

    public synchronized boolean contains(UUID player) {
        return records.containsKey(player);
    }

    synchronized Optional<StaffRecord> get(UUID player) {
        return Optional.ofNullable(records.get(player));
    }

    /**
     * Расшифрованный секрет. Вызывающий обязан обнулить массив, как только закончит с кодом.
     */
    synchronized byte[] secret(UUID player) throws GeneralSecurityException {
        StaffRecord record = records.get(player);
        // A missing record or cipher is reported as GeneralSecurityException, so callers handle it
        // like a failed decryption.
        if (record == null || cipher == null) {
            throw new GeneralSecurityException("секрет недоступен");
        }
        return cipher.decrypt(record.encryptedSecret, player.toString());
    }

    /** Создаёт ещё не подтверждённую привязку. {@code lastUsedStep} остаётся нулевым до первого верного кода. */
    synchronized void enrol(UUID player, String nick, byte[] secret, Instant when) throws GeneralSecurityException {
        if (!isAvailable()) {
            throw new GeneralSecurityException("хранилище второго фактора недоступно");
        }
        // This overwrites any existing record, confirmed or not; the confirmed check belongs to
        // the caller. Encryption runs before put, so an encryption failure leaves the old record
        // in place.
        records.put(player, new StaffRecord(nick, cipher.encrypt(secret, player.toString()), when, 0));
        save();
    }

    /** Фиксирует {@code step} как последний использованный шаг. Вызывать только после {@link TotpService#verify}. */
    synchronized void markUsed(UUID player, long step) {
        StaffRecord record = records.get(player);
        // The record may have been reset after the code was checked. In that case there is nothing
        // to mark.
        if (record == null) {
            return;
        }
        records.put(player, record.withLastUsedStep(step));
        save();
    }

    synchronized boolean remove(UUID player) {
        // Без успешного прочтения удаление означало бы затереть остальные записи пустотой.
        boolean removed = loaded && records.remove(player) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /** Все записи по нику, без учёта регистра. */
    synchronized List<UUID> findByNick(String nick) {
        List<UUID> found = new ArrayList<>();
        for (Map.Entry<UUID, StaffRecord> e : records.entrySet()) {
            // A null nick matches nothing.
            if (e.getValue().nick.equalsIgnoreCase(nick)) {
                found.add(e.getKey());
            }
        }
        return found;
    }

    private void save() {
        // Запись при непрочитанном файле уничтожила бы его содержимое.
        if (!loaded) {
            return;
        }
        // The whole file is rebuilt from memory on every save. A failed write is only logged, so
        // memory can hold changes the file lacks.
        JsonObject staff = new JsonObject();
        for (Map.Entry<UUID, StaffRecord> e : records.entrySet()) {
            StaffRecord record = e.getValue();
            JsonObject value = new JsonObject();
            value.addProperty("nick", record.nick);
            value.addProperty("secret", record.encryptedSecret);
            value.addProperty("enrolledAt", record.enrolledAt.toString());
            value.addProperty("lastUsedStep", record.lastUsedStep);
            staff.add(e.getKey().toString(), value);
        }
        JsonObject root = JsonFiles.newRoot();
        root.add("staff", staff);
        try {
            JsonFiles.write(file, root);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "не удалось записать " + file, ex);
        }
    }
}
