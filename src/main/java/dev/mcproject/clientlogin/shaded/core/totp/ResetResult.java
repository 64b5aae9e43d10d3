package dev.mcproject.clientlogin.shaded.core.totp;

/** Итог сброса второго фактора администратором. */
public enum ResetResult {
    /** Привязка сброшена. */
    REMOVED,
    /** Привязки с таким ником нет. */
    NOT_FOUND,
    /** Хранилище не прочитано при запуске. */
    STORE_UNREADABLE
}
