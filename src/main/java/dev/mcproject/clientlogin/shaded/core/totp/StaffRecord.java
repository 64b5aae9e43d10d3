package dev.mcproject.clientlogin.shaded.core.totp;

import java.time.Instant;

/** Запись о привязанном втором факторе. Секрет хранится только в зашифрованном виде. */
final class StaffRecord {

    final String nick;
    /** Зашифрованный секрет. */
    final String encryptedSecret;
    final Instant enrolledAt;
    /** Последний принятый шаг — защита от повторного использования кода. 0, если привязка ещё не подтверждена. */
    final long lastUsedStep;

    /**
     * Records are immutable. A new step goes through withLastUsedStep, which keeps the nick, the
     * encrypted secret and the enrolment time.
     */
    StaffRecord(String nick, String encryptedSecret, Instant enrolledAt, long lastUsedStep) {
        this.nick = nick;
        this.encryptedSecret = encryptedSecret;
        this.enrolledAt = enrolledAt;
        this.lastUsedStep = lastUsedStep;
    }

    /**
     * A new enrolment is stored with step 0, so it stays unconfirmed until the first accepted code
     * stores a positive step.
     */
    boolean isConfirmed() {
        return lastUsedStep > 0;
    }

    StaffRecord withLastUsedStep(long step) {
        return new StaffRecord(nick, encryptedSecret, enrolledAt, step);
    }
}
