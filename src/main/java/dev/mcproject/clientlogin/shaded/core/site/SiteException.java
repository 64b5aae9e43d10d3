package dev.mcproject.clientlogin.shaded.core.site;

/**
 * Ошибка сайта с машинным кодом: {@code error} из ответа сайта, {@code http_<статус>},
 * {@code bad_response} или {@code unknown_schema}.
 */
public final class SiteException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public SiteException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
