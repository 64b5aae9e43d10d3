package dev.mcproject.clientlogin.shaded.core.totp;

/** Итог проверки кода. */
public enum VerifyResult {
    /** Код верный, сессия администратора открыта. */
    VERIFIED,
    /** Код неверный или уже использован. */
    INVALID_CODE,
    /** Лимит попыток исчерпан, код не проверялся. */
    RATE_LIMITED,
    /** Привязки нет. */
    NOT_ENROLLED,
    /** Хранилище или секрет недоступны. */
    UNAVAILABLE
}
