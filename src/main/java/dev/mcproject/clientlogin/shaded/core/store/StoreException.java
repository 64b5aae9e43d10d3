package dev.mcproject.clientlogin.shaded.core.store;

/**
 * Файл данных есть, но прочитать его нельзя: битый JSON, неподдерживаемая схема или ошибка
 * ввода-вывода.
 */
public final class StoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
