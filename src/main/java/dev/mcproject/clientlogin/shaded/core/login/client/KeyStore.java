package dev.mcproject.clientlogin.shaded.core.login.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Хранилище ключей устройства на клиенте: по папке на
 * сервер (sanitized host_port), по файлу на ник — {@code .key}
 * (PKCS#8 PEM) и {@code .json} (kid, public jwk, name, created).
 */
public final class KeyStore {

    /** Имя файла с группами адресов, объединённых в один сервер. */
    static final String SERVERS_FILE = "servers.json";

    private final Path root;

    public KeyStore(Path root) {
        this.root = root;
    }

    /** Папка сервера: нижний регистр, host_port, небезопасные символы → {@code _}. */
    public static String serverFolder(String address) {
        // Null or blank gives the folder "_25565".
        String value = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        String host = value;
        // An address without a port maps to the same folder as the same host with ":25565".
        String port = "25565";
        int colon = value.lastIndexOf(':');
        // Splits only when there is exactly one colon and it is not the first character.
        // "Play.Example:25566" becomes "play.example_25566". Addresses with several colons keep
        // the default port whole.
        if (colon > 0 && value.indexOf(':') == colon) {
            host = value.substring(0, colon);
            port = value.substring(colon + 1);
        }
        String folder = host + "_" + port;
        // Any character outside a-z0-9._- becomes "_", so distinct addresses can share one folder.
        return folder.replaceAll("[^a-z0-9._-]", "_");
    }

    /** Загружает ключ из папки ровно этого адреса. */
    public Optional<Stored> load(String server, String nick) {
        return loadFolder(serverFolder(server), nick);
    }

    /**
     * Ключ этого ника, где бы он ни лежал: своя папка этого адреса, иначе
     * самый свежий по {@code created} из папок серверов, объединённых с
     * этим в {@code servers.json}. Отброшенные ключи ({@code .rejected})
     * пропускаются.
     */
    public Optional<Stored> find(String server, String nick) {
        // The address's own folder wins even if a newer key exists elsewhere. The rejected list is
        // not checked for it.
        Optional<Stored> own = load(server, nick);
        if (own.isPresent()) {
            return own;
        }
        String folder = serverFolder(server);
        Set<String> rejected = rejected(folder, nick);
        Stored best = null;
        for (String other : sameServer(folder)) {
            Optional<Stored> found = loadFolder(other, nick);
            // Ties on created keep the first folder in servers.json order. Keys without a readable
            // created date count as EPOCH and lose to any dated key.
            if (found.isPresent() && !rejected.contains(found.get().kid())
                    && (best == null || found.get().created().isAfter(best.created()))) {
                best = found.get();
            }
        }
        return Optional.ofNullable(best);
    }

    /** Помечает ключ {@code kid} отброшенным для этого адреса: {@link #find} его больше не предлагает. */
    public void reject(String server, String nick, String kid) throws IOException {
        String folder = serverFolder(server);
        Set<String> kids = rejected(folder, nick);
        // A kid already listed leaves the file untouched.
        if (kids.add(kid)) {
            Files.createDirectories(root.resolve(folder));
            // The whole list is rewritten, one kid per line, in first-rejected order.
            write(rejectedFile(folder, nick), String.join("\n", kids).getBytes(StandardCharsets.US_ASCII));
        }
    }

    private Optional<Stored> loadFolder(String folder, String nick) {
        Path key = keyFile(folder, nick);
        Path meta = metaFile(folder, nick);
        if (!Files.isRegularFile(key) || !Files.isRegularFile(meta)) {
            return Optional.empty();
        }
        try {
            String json = new String(Files.readAllBytes(meta), StandardCharsets.UTF_8);
            JsonObject envelope = new JsonParser().parse(json).getAsJsonObject();
            String pem = new String(Files.readAllBytes(key), StandardCharsets.US_ASCII);
            DeviceKey deviceKey = DeviceKey.load(pem, envelope.getAsJsonObject("jwk"));
            String kid = deviceKey.kid();
            // The kid derived from the loaded key must equal the stored one. After an interrupted
            // overwrite that left the new json with the old key, this returns empty instead of a
            // mismatched pair.
            if (!kid.equals(envelope.get("kid").getAsString()) || !deviceKey.consistent()) {
                return Optional.empty(); // подмена или порча файлов
            }
            return Optional.of(new Stored(deviceKey, kid, folder, text(envelope, "name"), created(envelope)));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return Optional.empty(); // битый ключ считается отсутствующим
        }
    }

    /** Папки серверов, объединённых с {@code folder} в {@code servers.json}, кроме него самого. */
    private List<String> sameServer(String folder) {
        // The set removes folders that appear in several groups and keeps their first-seen order.
        Set<String> result = new LinkedHashSet<>();
        Path file = root.resolve(SERVERS_FILE);
        if (!Files.isRegularFile(file)) {
            return new ArrayList<>();
        }
        try {
            JsonObject json = new JsonParser().parse(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            // Expected shape is {"servers":[["a:25565","b"],...]}. Any deviation makes the whole
            // file count as no groups.
            for (JsonElement entry : json.getAsJsonArray("servers")) {
                List<String> group = new ArrayList<>();
                for (JsonElement address : entry.getAsJsonArray()) {
                    group.add(serverFolder(address.getAsString()));
                }
                // Matching is by folder, not raw address, so "A" and "a:25565" in a group both
                // match folder "a_25565". A folder in several groups merges all of them.
                if (group.contains(folder)) {
                    result.addAll(group);
                }
            }
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
        // Drops the address's own folder, which find has already tried.
        result.remove(folder);
        return new ArrayList<>(result);
    }

    /** kid-ы ключей этого ника, которые эта папка сервера отбросила. */
    private Set<String> rejected(String folder, String nick) {
        Set<String> result = new LinkedHashSet<>();
        Path file = rejectedFile(folder, nick);
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
                    if (!line.trim().isEmpty()) {
                        result.add(line.trim());
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    private static String text(JsonObject envelope, String key) {
        JsonElement value = envelope.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Instant created(JsonObject envelope) {
        try {
            String value = text(envelope, "created");
            // A missing or unparseable date sorts the key as oldest instead of failing the load.
            return value == null ? Instant.EPOCH : Instant.parse(value);
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }

    /** Сохраняет ключ (перезаписывает существующий). Порядок: сначала json, потом key. */
    public void save(String server, String nick, DeviceKey key, String name, Instant created)
            throws IOException {
        String folder = serverFolder(server);
        Files.createDirectories(root.resolve(folder));

        JsonObject envelope = new JsonObject();
        envelope.addProperty("kid", key.kid());
        envelope.add("jwk", key.publicJwk());
        envelope.addProperty("name", name);
        envelope.addProperty("created", created.toString());

        // loadFolder needs both files and the matching kid. Writing json first means a crash
        // before the key is written yields no key rather than a wrong one.
        write(metaFile(folder, nick), envelope.toString().getBytes(StandardCharsets.UTF_8));
        write(keyFile(folder, nick), key.toPkcs8().getBytes(StandardCharsets.US_ASCII));
    }

    /** Удаляет оба файла ключа, если они есть. */
    public void delete(String server, String nick) throws IOException {
        String folder = serverFolder(server);
        // The key goes first. A partial delete leaves only the json, which loadFolder ignores.
        Files.deleteIfExists(keyFile(folder, nick));
        Files.deleteIfExists(metaFile(folder, nick));
    }

    private Path keyFile(String folder, String nick) {
        return root.resolve(folder).resolve(safeNick(nick) + ".key");
    }

    private Path metaFile(String folder, String nick) {
        return root.resolve(folder).resolve(safeNick(nick) + ".json");
    }

    private Path rejectedFile(String folder, String nick) {
        return root.resolve(folder).resolve(safeNick(nick) + ".rejected");
    }

    private static String safeNick(String nick) {
        // Any non [A-Za-z0-9_] character becomes "_", so "a.b" and "a_b" share files.
        return nick.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static void write(Path target, byte[] content) throws IOException {
        // The temp file sits next to the target so the move stays on one file system. Readers see
        // either the old or the new content, never a partial file. Files.move throws if the file
        // system cannot move atomically.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temp, content);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** Прочитанная из хранилища запись: пара ключей + её метаданные. */
    public static final class Stored {

        private final DeviceKey key;
        private final String kid;
        /** Папка сервера, в которой лежит ключ. */
        private final String folder;
        private final String name;
        /** По этому времени выбирается самый свежий ключ из объединённых серверов. */
        private final Instant created;

        Stored(DeviceKey key, String kid, String folder, String name, Instant created) {
            this.key = key;
            this.kid = kid;
            this.folder = folder;
            this.name = name;
            this.created = created;
        }

        public DeviceKey key() {
            return key;
        }

        public String kid() {
            return kid;
        }

        public String name() {
            return name;
        }

        public Instant created() {
            return created;
        }

        /** Лежит ли ключ в папке другого адреса, а не {@code server}. */
        public boolean fromOtherAddress(String server) {
            // Compared by folder, so addresses differing only in case or by the default port count
            // as the same.
            return !folder.equals(KeyStore.serverFolder(server));
        }
    }
}
