/*
 * Builds and parses messages for CHANNEL, each a JSON object carrying its type and the protocol
 * VERSION in v. The builders start from envelope and pass through encode, which enforces MAX_BYTES
 * on outgoing bytes. parse enforces the same limit on incoming bytes before decoding, then wraps
 * the object in a Message whose accessors return null instead of throwing for absent or mistyped
 * fields.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;

/**
 * Сообщения канала входа: JSON-объекты с полями {@code type} и {@code v},
 * закодированные в UTF-8 и не длиннее {@link #MAX_BYTES}.
 */
public final class LoginChannel {

    public static final String CHANNEL = "mcproject:login";

    public static final int VERSION = 1;

    /** Потолок размера сообщения в байтах. */
    public static final int MAX_BYTES = 4096;

    private LoginChannel() {
    }

    /** Приветствие: вызов, ник, аудитория и текущее время. */
    public static byte[] hello(String challenge, String nick, String aud, long now) {
        JsonObject json = envelope("hello");
        // addProperty stores a null argument as JSON null rather than leaving the key out.
        json.addProperty("challenge", challenge);
        json.addProperty("nick", nick);
        json.addProperty("aud", aud);
        json.addProperty("now", now);
        return encode(json);
    }

    /** Адрес и код для подтверждения входа, со сроком действия. */
    public static byte[] open(String url, String code, int expiresInSeconds) {
        JsonObject json = envelope("open");
        json.addProperty("url", url);
        json.addProperty("code", code);
        json.addProperty("expiresIn", expiresInSeconds);
        return encode(json);
    }

    /** Успешный вход. {@code kid} передаётся только при {@code remembered=true}. */
    public static byte[] resultOk(boolean remembered, String kid) {
        JsonObject json = envelope("result");
        json.addProperty("ok", true);
        json.addProperty("remembered", remembered);
        // A null kid is left out even when remembered is true, so readers must allow a remembered
        // result without kid.
        if (remembered && kid != null) {
            json.addProperty("kid", kid);
        }
        return encode(json);
    }

    /** Неудачный вход с причиной. */
    public static byte[] resultFailed(String reason) {
        JsonObject json = envelope("result");
        json.addProperty("ok", false);
        json.addProperty("reason", reason);
        return encode(json);
    }

    /** Разбор входящего сообщения. Отсутствующая или нечисловая версия даёт {@code -1}. */
    public static Message parse(byte[] payload) throws MessageException {
        // The size check comes before any decoding, so an oversized payload is rejected without
        // being parsed.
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
        String type = string(json, "type");
        if (type == null) {
            throw new MessageException("нет поля type");
        }
        JsonElement v = json.get("v");
        // A missing, non-primitive or non-number v becomes -1, as does the string "1", and
        // isSupported then reports false.
        int version = v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                ? v.getAsInt() : -1;
        return new Message(type, version, json);
    }

    private static JsonObject envelope(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("v", VERSION);
        return json;
    }

    private static byte[] encode(JsonObject json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // A builder throws IllegalArgumentException here rather than return a message that parse
        // would reject for its size.
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("сообщение больше " + MAX_BYTES + " байт");
        }
        return bytes;
    }

    /**
     * Unlike Jose.string, only JSON strings count here. A number, a boolean, JSON null or a
     * missing field gives null.
     */
    static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isString() ? primitive.getAsString() : null;
    }

    /** Разобранное сообщение поверх его {@link JsonObject}. */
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

        /** {@code true}, если версия сообщения совпадает с {@link #VERSION}. */
        public boolean isSupported() {
            // parse still returns messages with any other version, including the -1 for a missing
            // v, so callers must make this check themselves.
            return version == VERSION;
        }

        public String string(String field) {
            return LoginChannel.string(json, field);
        }

        public JsonObject object(String field) {
            JsonElement value = json.get(field);
            // Gives null for a missing field or one that is not an object, so callers must check
            // before reading.
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }

        @Override
        public String toString() {
            // Returns the whole received JSON, including fields that have no accessor on Message.
            return json.toString();
        }
    }

    public static final class MessageException extends Exception {
        private static final long serialVersionUID = 1L;

        public MessageException(String message) {
            super(message);
        }
    }
}
