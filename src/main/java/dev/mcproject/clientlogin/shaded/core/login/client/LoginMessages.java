package dev.mcproject.clientlogin.shaded.core.login.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;

/**
 * Сборка и разбор JSON-полезной нагрузки канала {@code mcproject:login}.
 *
 * <p>Разбор отделён от понимания: {@link #parse} проверяет только
 * {@code type} и {@code v}, остальные поля читает вызывающий.
 */
public final class LoginMessages {

    public static final String CHANNEL = "mcproject:login";

    /** Единственная поддерживаемая версия протокола. */
    public static final int VERSION = 1;

    /** Предел размера полезной нагрузки канала. */
    public static final int MAX_BYTES = 4096;

    private LoginMessages() {
    }

    /** {@code ready}: клиент готов ко входу. */
    public static byte[] ready(String modVersion) {
        JsonObject json = envelope("ready");
        json.addProperty("mod", modVersion);
        return encode(json);
    }

    /** {@code device}: вход ключом устройства. */
    public static byte[] device(String kid, String assertion) {
        JsonObject json = envelope("device");
        json.addProperty("kid", kid);
        json.addProperty("assertion", assertion);
        return encode(json);
    }

    /** {@code start}: привязка ключа. */
    public static byte[] start(JsonObject jwk, String name) {
        JsonObject json = envelope("start");
        json.add("jwk", jwk);
        json.addProperty("name", name);
        return encode(json);
    }

    /** Разбирает входящую нагрузку. Бросает {@link MessageException}, если это не JSON-объект с полем {@code type}. */
    public static Message parse(byte[] payload) throws MessageException {
        // Checked on the raw bytes before decoding, so an oversized payload is never parsed.
        if (payload.length > MAX_BYTES) {
            throw new MessageException("сообщение больше " + MAX_BYTES + " байт: " + payload.length);
        }
        JsonElement root;
        try {
            root = new JsonParser().parse(new String(payload, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new MessageException("не JSON: " + e.getMessage());
        }
        if (!root.isJsonObject()) {
            throw new MessageException("ожидался JSON-объект");
        }
        JsonObject json = root.getAsJsonObject();
        // The type must be a JSON string. A numeric or object type counts as missing.
        String type = string(json, "type");
        if (type == null) {
            throw new MessageException("нет поля type");
        }
        JsonElement version = json.get("v");
        // A missing or non-numeric v becomes -1, which isSupported never accepts.
        int v = version != null && version.isJsonPrimitive() && version.getAsJsonPrimitive().isNumber()
                ? version.getAsInt() : -1;
        return new Message(type, v, json);
    }

    private static JsonObject envelope(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        // Every outgoing message carries its type and v equal to VERSION.
        json.addProperty("v", VERSION);
        return json;
    }

    private static byte[] encode(JsonObject json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // Outgoing messages obey the same limit parse enforces, and fail with an unchecked
        // exception instead of being returned.
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("сообщение больше " + MAX_BYTES + " байт");
        }
        return bytes;
    }

    /** Строковое поле или {@code null}: отсутствует, не строка, не примитив. */
    static String string(JsonObject json, String key) {
        JsonElement el = json.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = el.getAsJsonPrimitive();
        // Numbers and booleans are not converted: {"kid":5} yields null.
        return primitive.isString() ? primitive.getAsString() : null;
    }

    /** Разобранное сообщение: тип, версия и поля. */
    public static final class Message {

        private final String type;
        private final int version;
        private final JsonObject json;

        Message(String type, int version, JsonObject json) {
            this.type = type;
            this.version = version;
            this.json = json;
        }

        public String type() {
            return type;
        }

        /** Версия понятна этой реализации. */
        public boolean isSupported() {
            // Any other version, including -1 from parse, is unsupported.
            return version == VERSION;
        }

        public String string(String key) {
            return LoginMessages.string(json, key);
        }

        public boolean bool(String key) {
            JsonElement el = json.get(key);
            // Only a JSON true gives true. The string "true", a missing field or any other value
            // gives false.
            return el != null && el.isJsonPrimitive()
                    && el.getAsJsonPrimitive().isBoolean() && el.getAsBoolean();
        }

        public long number(String key, long fallback) {
            JsonElement el = json.get(key);
            // Missing, non-primitive or non-numeric fields return the fallback.
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()
                    ? el.getAsLong() : fallback;
        }

        @Override
        public String toString() {
            // Renders every field of the message, not just type and version.
            return json.toString();
        }
    }

    /** Нагрузка не разбирается: не JSON, не объект, нет {@code type} или больше {@link #MAX_BYTES}. */
    public static final class MessageException extends Exception {

        public MessageException(String message) {
            super(message);
        }
    }
}
