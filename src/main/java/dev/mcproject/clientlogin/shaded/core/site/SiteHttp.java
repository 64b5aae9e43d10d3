package dev.mcproject.clientlogin.shaded.core.site;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP-канал к внутреннему API сайта для {@link SiteClient}; реализацию отдаёт сервер.
 * Любой статус — ответ, {@link IOException} только при сбое связи.
 */
@FunctionalInterface
public interface SiteHttp {

    /** Запрос {@code method} с телом JSON ({@code null} — без тела) и заголовками. */
    Response send(String method, String url, String body, Map<String, String> headers)
            throws IOException;

    /** Ответ сайта: статус, тело и заголовок {@code ETag}. */
    final class Response {

        private final int status;
        private final String body;
        private final String etag;

        public Response(int status, String body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }

        public int status() {
            return status;
        }

        public String body() {
            return body;
        }

        /** {@code null}, если сайт не прислал ETag. */
        public String etag() {
            return etag;
        }
    }
}
