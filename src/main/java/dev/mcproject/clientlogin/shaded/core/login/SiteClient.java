/*
 * Talks to the site's OAuth endpoints: authorizeDevice starts a device-code login, and poll
 * exchanges the returned deviceCode at /oauth/token. redeemAssertion uses the same token endpoint
 * with an assertion, and jwks fetches the key set. Every POST passes through post, which adds the
 * client's Basic header from SiteSettings and turns I/O failures and 5xx statuses into
 * SiteUnavailable, and then through json, which demands a JSON object body. authorizeDevice
 * reports other non-200 replies as TokenError, while token folds them into an error TokenResponse.
 * Apart from its settings and Http, the client keeps no state between calls.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Вызовы site-api. RFC 6749 §5.1: успешный ответ — {@code id_token}, ошибка — {@code error}.
 * <p>
 * Два грант-типа входа: {@link #DEVICE_CODE_GRANT} (вход через сайт с кодом) и
 * {@link #JWT_BEARER_GRANT} (обмен assertion). POST-запросы идут с HTTP-Basic клиента.
 */
public final class SiteClient {

    /**
     * Sent as grant_type by poll; JWT_BEARER_GRANT below is sent by redeemAssertion, and both go
     * to the same token endpoint.
     */
    public static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    public static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final SiteSettings settings;
    private final Http http;

    public SiteClient(SiteSettings settings, Http http) {
        this.settings = settings;
        this.http = http;
    }

    public SiteSettings settings() {
        return settings;
    }

    /**
     * Immutable result of authorizeDevice. The package-private constructor means only code in this
     * package creates it, and authorizeDevice ensures the three strings are non-null.
     */
    public static final class DeviceAuthorization {

        private final String deviceCode;
        private final String userCode;
        private final String verificationUriComplete;
        private final int expiresIn;
        private final int interval;

        DeviceAuthorization(
                String deviceCode, String userCode, String verificationUriComplete,
                int expiresIn, int interval) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.verificationUriComplete = verificationUriComplete;
            this.expiresIn = expiresIn;
            this.interval = interval;
        }

        public String deviceCode() {
            return deviceCode;
        }

        public String userCode() {
            return userCode;
        }

        public String verificationUriComplete() {
            return verificationUriComplete;
        }

        public int expiresIn() {
            return expiresIn;
        }

        public int interval() {
            return interval;
        }
    }

    /**
     * Успех несёт {@code idToken} и, если сайт их прислал, {@code deviceRemembered} и
     * {@code deviceKid}. Ошибка — {@code error} и {@code errorDescription}.
     */
    public static final class TokenResponse {

        private final String idToken;
        /**
         * Boxed so that a missing or non-primitive device_remembered stays null instead of reading
         * as false.
         */
        private final Boolean deviceRemembered;
        private final String deviceKid;
        private final String error;
        private final String errorDescription;

        private TokenResponse(String idToken, Boolean deviceRemembered, String deviceKid,
                String error, String errorDescription) {
            this.idToken = idToken;
            this.deviceRemembered = deviceRemembered;
            this.deviceKid = deviceKid;
            this.error = error;
            this.errorDescription = errorDescription;
        }

        /**
         * Success rests only on idToken: token builds success responses with a non-null idToken,
         * and error responses with a null idToken and a non-null error.
         */
        public boolean isSuccess() {
            return idToken != null;
        }

        public String idToken() {
            return idToken;
        }

        /** null — сервер не дал признака. */
        public Boolean deviceRemembered() {
            return deviceRemembered;
        }

        public String deviceKid() {
            return deviceKid;
        }

        public String error() {
            return error;
        }

        public String errorDescription() {
            return errorDescription;
        }
    }

    /** Сайт не ответил (сеть, 5xx, ответ не по контракту). */
    public static final class SiteUnavailable extends Exception {

        private static final long serialVersionUID = 1L;

        public SiteUnavailable(String message) {
            super(message);
        }
    }

    /** Запрос кода устройства. Нет {@code device_code}/{@code user_code}/URI в ответе ⇒ {@link SiteUnavailable}. */
    public DeviceAuthorization authorizeDevice(
            String nick, String deviceJwk, String deviceName) throws SiteUnavailable, TokenError {
        // Optional device_jwk and device_name are left out of the form entirely when null, rather
        // than sent empty.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("scope", "openid");
        form.put("login_hint", nick);
        if (deviceJwk != null) {
            form.put("device_jwk", deviceJwk);
        }
        if (deviceName != null) {
            form.put("device_name", deviceName);
        }
        Http.Response response = post("/oauth/device_authorization", form);
        // post has already turned I/O failures and 5xx into SiteUnavailable. json then requires a
        // JSON object body for every remaining status, so even a 4xx without one becomes
        // SiteUnavailable rather than TokenError.
        JsonObject body = json(response);
        if (response.status() != 200) {
            // Any status other than 200 and below 500 is reported as TokenError with its fields
            // read as given, so error may be null. A null description leaves the message as the
            // code alone.
            throw new TokenError(string(body, "error"), string(body, "error_description"));
        }
        String deviceCode = string(body, "device_code");
        String userCode = string(body, "user_code");
        String uri = string(body, "verification_uri_complete");
        // A 200 missing any of the three fields counts as a broken contract and is handled like an
        // outage, not as a login error.
        if (deviceCode == null || userCode == null || uri == null) {
            throw new SiteUnavailable("ответ на запрос кода устройства не по контракту");
        }
        // integer accepts only JSON numbers, so a body without expires_in gives 180, and
        // "interval": "5" sent as a string gives 1.
        return new DeviceAuthorization(deviceCode, userCode, uri,
                integer(body, "expires_in", 180), integer(body, "interval", 1));
    }

    /** Опрос точки токенов по коду устройства. */
    public TokenResponse poll(String deviceCode) throws SiteUnavailable {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", DEVICE_CODE_GRANT);
        form.put("device_code", deviceCode);
        // Never throws TokenError: protocol errors from the token endpoint come back as a
        // TokenResponse whose error the caller inspects. redeemAssertion behaves the same.
        return token(form);
    }

    /** Вход assertion'ом через тот же /oauth/token. */
    public TokenResponse redeemAssertion(String assertion) throws SiteUnavailable {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", JWT_BEARER_GRANT);
        form.put("assertion", assertion);
        return token(form);
    }

    /** JWKS сайта; запрос без Basic. Ответ не 200 ⇒ {@link IOException}. */
    public String jwks() throws IOException {
        // Unlike post, this sends no Basic header and does not map failures to SiteUnavailable. An
        // IOException from http.get propagates, a non-200 status becomes an IOException, and the
        // body is returned unparsed.
        Http.Response response = http.get(settings.url() + "/oauth/jwks");
        if (response.status() != 200) {
            throw new IOException("JWKS: ответ " + response.status());
        }
        return response.body();
    }

    private TokenResponse token(Map<String, String> form) throws SiteUnavailable {
        Http.Response response = post("/oauth/token", form);
        JsonObject body = json(response);
        if (response.status() == 200) {
            String idToken = string(body, "id_token");
            // A 200 without id_token is treated as SiteUnavailable, which keeps the isSuccess rule
            // that a returned success always has a token.
            if (idToken == null) {
                throw new SiteUnavailable("ответ точки токенов без id_token");
            }
            JsonElement remembered = body.get("device_remembered");
            // Only JSON primitives are read, so an absent field, JSON null, object or array leaves
            // the flag null. A string primitive such as "true" is parsed by Gson to true.
            Boolean deviceRemembered = remembered != null && remembered.isJsonPrimitive()
                    ? remembered.getAsBoolean() : null;
            return new TokenResponse(
                    idToken, deviceRemembered, string(body, "device_kid"), null, null);
        }
        String error = string(body, "error");
        if (error == null) {
            // A non-200 body with no error field, for example a 401 with {}, is reported as
            // SiteUnavailable carrying the status.
            throw new SiteUnavailable("ошибка точки токенов без кода: ответ " + response.status());
        }
        return new TokenResponse(null, null, null, error, string(body, "error_description"));
    }

    private Http.Response post(String path, Map<String, String> form) throws SiteUnavailable {
        Http.Response response;
        try {
            response = http.post(settings.url() + path, form, settings.basicAuthorization());
        } catch (IOException e) {
            throw new SiteUnavailable("нет связи с сайтом: " + e.getMessage());
        }
        // Only 5xx is mapped here; 4xx responses are returned so callers can parse the OAuth error
        // body.
        if (response.status() >= 500) {
            throw new SiteUnavailable("сайт ответил " + response.status());
        }
        return response;
    }

    private static JsonObject json(Http.Response response) throws SiteUnavailable {
        try {
            // Parse errors and non-object roots, such as an array or a bare string, both fall
            // through to the same SiteUnavailable, which carries the HTTP status.
            JsonElement root = new JsonParser().parse(response.body());
            if (root.isJsonObject()) {
                return root.getAsJsonObject();
            }
        } catch (JsonParseException ignored) {
            // not JSON
        }
        throw new SiteUnavailable("ответ сайта не JSON (" + response.status() + ")");
    }

    /** Чтение строкового поля — через {@link Jose}. */
    private static String string(JsonObject json, String field) {
        return Jose.string(json, field);
    }

    private static int integer(JsonObject json, String field, int fallback) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : fallback;
    }

    /** {@code error} RFC 6749 §5.2 плюс {@code error_description}. */
    public static final class TokenError extends Exception {

        private static final long serialVersionUID = 1L;

        private final String error;

        /**
         * The message joins code and description, so TokenError("invalid_request", null) has the
         * message invalid_request. The code alone is kept in error for callers to branch on.
         */
        public TokenError(String error, String description) {
            super(error + (description == null ? "" : ": " + description));
            this.error = error;
        }

        public String error() {
            return error;
        }
    }
}
