package dev.mcproject.clientlogin.shaded.core.site;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Адрес и учётные данные сайта подписок. Источник — переменные окружения.
 *
 * <p>{@code SITE_CLIENT_ID}/{@code SITE_CLIENT_SECRET} — BasicAuth сервера.
 * Без двух переменных сайт не используется.
 */
public final class SiteConfig {

    public static final String URL = "SITE_URL";
    public static final String CLIENT_ID = "SITE_CLIENT_ID";
    public static final String CLIENT_SECRET = "SITE_CLIENT_SECRET";

    private final String url;
    private final String clientId;
    private final String clientSecret;

    public SiteConfig(String url, String clientId, String clientSecret) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Читает переменные; ошибки настройки уходят в {@code errors}. */
    public static Optional<SiteConfig> fromEnvironment(Function<String, String> env,
                                                       Consumer<String> errors) {
        String url = value(env, URL);
        // Only an unset or blank URL turns the site off without reporting an error.
        if (url == null) {
            return Optional.empty(); // сайт не подключен — штатный режим
        }
        String clientId = value(env, CLIENT_ID);
        String secret = value(env, CLIENT_SECRET);
        // Both credentials are required, so having just one of them also disables the site.
        if (clientId == null || secret == null) {
            errors.accept("подписки с сайта выключены: задан " + URL
                    + ", но не заданы " + CLIENT_ID + " и " + CLIENT_SECRET);
            return Optional.empty();
        }
        // The check runs on the trimmed value, and only the http and https schemes pass.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            errors.accept("подписки с сайта выключены: " + URL + " должен начинаться с https://");
            return Optional.empty();
        }
        return Optional.of(new SiteConfig(url, clientId, secret));
    }

    public String url() {
        return url;
    }

    public String clientId() {
        return clientId;
    }

    /** Значение заголовка {@code Authorization} для запросов к сайту. */
    public String basicAuthorization() {
        // For example, id "srv" and secret "pw" give "Basic " plus the Base64 of the UTF-8 bytes
        // of "srv:pw".
        String pair = clientId + ":" + clientSecret;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** Только для логов: client_id публичный, а секрет не показываем никогда. */
    @Override
    public String toString() {
        return "сайт " + url + ", сервер " + clientId;
    }

    private static String value(Function<String, String> env, String name) {
        String value = env.apply(name);
        // A whitespace-only value counts as unset, and set values come back trimmed.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
