/*
 * Holds the site base URL, issuer and client credentials. They are either passed to the
 * constructor or read by fromEnvironment, which reads four named variables through a supplied
 * lookup, trims them, and refuses blank or missing ones with a single warning. The constructor
 * strips one trailing slash from url and issuer so that SiteClient and tokenAudience can append
 * paths starting with /. basicAuthorization derives the client header from id and secret, and
 * toString leaves the secret out.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Настройки входа через сайт; источник - переменные окружения.
 */
public final class SiteSettings {

    public static final String URL = "SITE_URL";

    public static final String ISSUER = "SITE_ISSUER";

    public static final String CLIENT_ID = "SITE_CLIENT_ID";

    public static final String CLIENT_SECRET = "SITE_CLIENT_SECRET";

    private final String url;
    private final String issuer;
    private final String clientId;
    private final String clientSecret;

    /**
     * trimSlash removes at most one slash, so x/ becomes x but x// becomes x/. A null url or
     * issuer throws NullPointerException there.
     */
    public SiteSettings(String url, String issuer, String clientId, String clientSecret) {
        this.url = trimSlash(url);
        this.issuer = trimSlash(issuer);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Читает настройки; неполный или неверный набор не выключает вход молча, а даёт одну
     * понятную запись через {@code warnings}.
     *
     * @param env источник значений
     * @param warnings куда уходит причина выключения
     */
    public static Optional<SiteSettings> fromEnvironment(
            Function<String, String> env, Consumer<String> warnings) {
        String url = value(env, URL);
        String issuer = value(env, ISSUER);
        String clientId = value(env, CLIENT_ID);
        String secret = value(env, CLIENT_SECRET);

        StringBuilder missing = new StringBuilder();
        // Every unset name is collected in this fixed order so one warning lists them all; for
        // example, unset URL and secret give SITE_URL, SITE_CLIENT_SECRET. The separator is added
        // only after the first name.
        for (String[] pair : new String[][]{
                {URL, url}, {ISSUER, issuer}, {CLIENT_ID, clientId}, {CLIENT_SECRET, secret},
        }) {
            if (pair[1] == null) {
                missing.append(missing.length() == 0 ? "" : ", ").append(pair[0]);
            }
        }
        if (missing.length() > 0) {
            warnings.accept("вход через сайт выключен: не заданы " + missing);
            return Optional.empty();
        }
        // Секрет клиента уходит только по http(s)-адресу.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            warnings.accept("вход через сайт выключен: "
                    + "SITE_URL должен начинаться с http:// или https://");
            return Optional.empty();
        }
        return Optional.of(new SiteSettings(url, issuer, clientId, secret));
    }

    public String url() {
        return url;
    }

    public String issuer() {
        return issuer;
    }

    public String clientId() {
        return clientId;
    }

    /** Аудитория для точки токенов: issuer + {@code /oauth/token}. */
    public String tokenAudience() {
        // The constructor has already removed a single trailing slash from the issuer, so an
        // issuer configured with one still yields exactly one slash before oauth/token.
        return issuer + "/oauth/token";
    }

    /**
     * Заголовок HTTP-Basic для site-api (RFC 6749 §2.3.1): {@code client_id} и
     * {@code client_secret} form-url-кодируются перед base64.
     */
    public String basicAuthorization() {
        try {
            // URLEncoder form encoding turns a space into + and a colon into %3A, so a colon
            // inside clientId cannot shift the id:secret split; clientId a:b is sent as a%3Ab.
            String pair = URLEncoder.encode(clientId, "UTF-8") + ":"
                    + URLEncoder.encode(clientSecret, "UTF-8");
            return "Basic " + Base64.getEncoder().encodeToString(
                    pair.getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // CLIENT_SECRET в логи не попадает.
        return "SiteSettings{url=" + url + ", issuer=" + issuer + ", clientId=" + clientId + "}";
    }

    private static String value(Function<String, String> env, String name) {
        // Whitespace is trimmed from the returned value, and a value that is empty after trimming
        // counts as unset: "  abc " gives abc, and "   " gives null.
        String value = env.apply(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String trimSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
