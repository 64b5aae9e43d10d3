/*
 * Parses and prints JSON through Gson, and converts instants to and from ISO-8601 text.
 * parseStrict reads exactly one value with a non-lenient reader and turns every reader failure
 * into JsonParseException, and parseObject adds an object check on top. Three shared static Gson
 * instances split the output work: PRETTY for documents, COMPACT for single-line text, and PLAIN
 * only as the source of the JsonElement adapter.
 */
package dev.mcproject.clientlogin.shaded.core.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * Разбор и вывод JSON.
 *
 * <p>Время — ISO-8601 UTC с секундной точностью ({@code yyyy-MM-ddTHH:mm:ssZ}).
 */
public final class Json {
    /**
     * Null members are written rather than dropped, and characters such as < and & are printed
     * as-is instead of as unicode escapes.
     */
    private static final Gson PRETTY = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private static final Gson COMPACT = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    /**
     * Only its JsonElement adapter is used, so its printing settings never affect output.
     */
    private static final Gson PLAIN = new Gson();

    private Json() {
    }

    /** Строгий разбор ровно одного JSON-документа. */
    public static JsonElement parseStrict(String text) throws JsonParseException {
        try {
            JsonReader r = new JsonReader(new StringReader(text));
            r.setLenient(false);
            JsonElement result = PLAIN.getAdapter(JsonElement.class).read(r);
            // Content after the first value, as in {} {}, is refused here or already by the strict
            // reader as an IOException.
            if (result == null || r.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("ожидался один JSON-документ");
            }
            return result;
        } catch (IOException
                | IllegalStateException
                | NumberFormatException e) {
            // Syntax errors arrive as IOException, and bad tokens as the other two types, so
            // callers only have to handle JsonParseException; the cause is kept.
            throw new JsonParseException(e.getMessage(), e);
        }
    }

    public static JsonObject parseObject(String text) throws JsonParseException {
        JsonElement element = parseStrict(text);
        // Valid non-objects such as [1] or 42 pass parseStrict but fail here.
        if (!element.isJsonObject()) {
            throw new JsonParseException("ожидался JSON-объект");
        }
        return element.getAsJsonObject();
    }

    /** Человекочитаемый документ с LF в конце. */
    public static String toPrettyString(JsonElement element) {
        // The newline is appended because Gson's output does not end with one.
        return PRETTY.toJson(element) + "\n";
    }

    /** Компактный однострочный вывод. */
    public static String toCompactString(JsonElement element) {
        return COMPACT.toJson(element);
    }

    public static String formatInstant(Instant instant) {
        // Truncation drops fractions rather than rounding them, so 12.9 s prints as 12 s, with no
        // fraction and a Z suffix.
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }

    public static Instant parseInstant(String text) throws JsonParseException {
        try {
            // Any offset is accepted (for example +03:00) and normalised to an instant, but text
            // without an offset fails, so this parses more forms than formatInstant produces.
            return OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            throw new JsonParseException("неверное время: " + text, e);
        }
    }
}
