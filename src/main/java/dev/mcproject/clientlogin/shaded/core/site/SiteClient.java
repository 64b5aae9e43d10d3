package dev.mcproject.clientlogin.shaded.core.site;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.subscription.SubscriptionTier;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Клиент внутреннего API сайта: подписки и снимок приватов для кабинета.
 *
 * <p>Ответ записи разбирается до полей подписки: без них это плохой ответ
 * ({@code bad_response}), а не выполненная команда.
 */
public final class SiteClient {

    static final String LIST_PATH = "/internal/v1/subscriptions";

    static final String CABINET_PATH = "/internal/v1/servers/self/cabinet";

    static final int SCHEMA_VERSION = 1;

    private final SiteConfig config;
    private final SiteHttp http;

    public SiteClient(SiteConfig config, SiteHttp http) {
        this.config = config;
        this.http = http;
    }

    /** Конфигурация канала к сайту. */
    public SiteConfig config() {
        return config;
    }

    /**
     * Список подписок с условным запросом: {@code If-None-Match} уходит, если ETag задан;
     * на {@code 304} возвращается результат без изменений.
     *
     * <p>Неизвестная {@code schemaVersion} — ошибка {@code unknown_schema}.
     *
     * @throws SiteException       ошибка сайта или плохой ответ
     * @throws java.io.IOException сетевой сбой
     */
    public ListResult subscriptions(String etag) throws IOException, SiteException {
        Map<String, String> headers = headers();
        if (etag != null && !etag.isEmpty()) {
            headers.put("If-None-Match", etag);
        }
        SiteHttp.Response response = http.send("GET", config.url() + LIST_PATH, null, headers);
        // The caller's own ETag is returned so the next poll can send it again. Items are empty.
        if (response.status() == 304) {
            return new ListResult(true, etag, Collections.<SiteRecord>emptyList());
        }

        // Any status other than 200 fails inside body(), so only a 304 gets past without a body.
        JsonObject body = body(response);
        try {
            JsonElement schema = body.get("schemaVersion");
            // A non-numeric schemaVersion makes getAsInt throw. That is caught below and reported
            // as bad_response, not unknown_schema.
            if (schema == null || !schema.isJsonPrimitive() || schema.getAsInt() != SCHEMA_VERSION) {
                throw new SiteException("unknown_schema",
                        "список подписок схемы " + schema + ", ожидается " + SCHEMA_VERSION);
            }

            List<SiteRecord> records = new ArrayList<SiteRecord>();
            // A missing "items" gives null and an NPE, and a non-array gives ClassCastException.
            // Both end as bad_response.
            for (JsonElement element : body.getAsJsonArray("items")) {
                records.add(SiteRecord.parse(element.getAsJsonObject()));
            }
            return new ListResult(false, response.etag(), records);
        } catch (JsonParseException | IllegalStateException | ClassCastException
                | NullPointerException | NumberFormatException e) {
            throw new SiteException("bad_response", "неверный список подписок: " + e.getMessage());
        }
    }

    /**
     * Выдаёт подписку тира на заданное число дней.
     */
    public SiteChange give(String nick, SubscriptionTier tier, int days, String by)
            throws IOException, SiteException {
        JsonObject body = request(by);
        body.addProperty("tier", tier.id());
        body.addProperty("days", days);
        // The nick is form-encoded as a path segment, so a space becomes "+", not "%20".
        return change(http.send("POST",
                config.url() + LIST_PATH + "/" + encode(nick) + "/give",
                Json.toPrettyString(body), headers()));
    }

    /**
     * Снимает подписку.
     */
    public SiteChange remove(String nick, String by) throws IOException, SiteException {
        return change(http.send("POST",
                config.url() + LIST_PATH + "/" + encode(nick) + "/remove",
                Json.toPrettyString(request(by)), headers()));
    }

    /**
     * Выгружает снимок приватов для кабинета подписчика — {@code PUT}, ожидается {@code 204}.
     *
     * @throws SiteException       ошибка сайта
     * @throws java.io.IOException сетевой сбой
     */
    public void putCabinet(String snapshot) throws IOException, SiteException {
        SiteHttp.Response response = http.send("PUT", config.url() + CABINET_PATH, snapshot, headers());
        // Only 204 counts as accepted. Even a 200 is treated as a failure.
        if (response.status() != 204) {
            // Код ошибки берётся из тела, если оно есть.
            throw failure(response, parse(response));
        }
    }

    /**
     * Разбирает ответ записи в результат.
     *
     * @throws SiteException ошибка сайта или плохой ответ
     */
    private static SiteChange change(SiteHttp.Response response) throws SiteException {
        JsonObject body = body(response);
        try {
            SiteRecord record = SiteRecord.parse(body);
            String action = SiteRecord.string(body, "action");
            JsonElement credit = body.get("creditDays");
            long creditDays = credit == null || credit.isJsonNull() ? -1 : credit.getAsLong();
            return new SiteChange(record, action, creditDays);
        } catch (JsonParseException | IllegalStateException | ClassCastException
                | NumberFormatException e) {
            throw new SiteException("bad_response", "неверный ответ сайта: " + e.getMessage());
        }
    }

    /**
     * Возвращает тело ответа 200; любой другой статус или тело без JSON-объекта — ошибка сайта.
     */
    private static JsonObject body(SiteHttp.Response response) throws SiteException {
        JsonObject body = parse(response);
        // A 200 whose body is not a JSON object also fails, with code "http_200" unless an error
        // field is present.
        if (response.status() != 200 || body == null) {
            throw failure(response, body);
        }
        return body;
    }

    /** Разбирает тело как объект или возвращает {@code null}. */
    private static JsonObject parse(SiteHttp.Response response) {
        try {
            return Json.parseObject(response.body());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Ошибка сайта с кодом из поля {@code error} или по HTTP-статусу. */
    private static SiteException failure(SiteHttp.Response response, JsonObject body) {
        JsonElement error = body == null ? null : body.get("error");
        // An absent, null-free non-primitive error field (object or array) falls back to the
        // status code.
        String code = error != null && error.isJsonPrimitive()
                ? error.getAsString() : "http_" + response.status();
        return new SiteException(code, "сайт ответил " + response.status() + " " + code);
    }

    private static JsonObject request(String by) {
        JsonObject body = new JsonObject();
        body.addProperty("schemaVersion", SCHEMA_VERSION);
        body.addProperty("by", by);
        return body;
    }

    private Map<String, String> headers() {
        // A new mutable map on every call, so If-None-Match added for one request never leaks into
        // another.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", config.basicAuthorization());
        return headers;
    }

    private static String encode(String nick) {
        try {
            return URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Результат опроса списка: либо список не изменился, либо новый список и его ETag.
     */
    public static final class ListResult {

        private final boolean notModified;
        private final String etag;
        private final List<SiteRecord> items;

        /**
         * items is stored as given. For a 304 it is the shared immutable empty list.
         */
        ListResult(boolean notModified, String etag, List<SiteRecord> items) {
            this.notModified = notModified;
            this.etag = etag;
            this.items = items;
        }

        /** Список не изменился — {@link #items()} пуст. */
        public boolean notModified() {
            return notModified;
        }

        /** Тег для следующего условного запроса. */
        public String etag() {
            return etag;
        }

        /** Полученный список; пуст при {@link #notModified}. */
        public List<SiteRecord> items() {
            return items;
        }
    }
}
