package dev.mcproject.clientlogin.shaded.core.login;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP-канал к сайту для {@link SiteClient}; реализацию отдаёт сервер.
 * Статус ответа 4xx/5xx — не исключение: {@link IOException} только при сбое связи.
 */
public interface Http {

    /** GET без авторизации. */
    Response get(String url) throws IOException;

    /**
     * POST {@code application/x-www-form-urlencoded} с полями {@code form} и заголовком
     * {@code Authorization}.
     */
    Response post(String url, Map<String, String> form, String authorization) throws IOException;

    /** Ответ сайта: статус и тело как текст. */
    final class Response {

        private final int status;
        private final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int status() {
            return status;
        }

        public String body() {
            return body;
        }
    }
}
