package dev.mcproject.clientlogin.shaded.core.totp;

/**
 * Состояние второго фактора игрока.
 */
public enum StaffState {
    /** Привязка не начата или сброшена. */
    NOT_ENROLLED,
    /** Привязка есть, но проверка в текущей сессии не пройдена. */
    ENROLLED_UNVERIFIED,
    /** Привязка есть, и игрок прошёл проверку в текущей сессии. */
    VERIFIED
}
