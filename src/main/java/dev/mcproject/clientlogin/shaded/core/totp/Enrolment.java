package dev.mcproject.clientlogin.shaded.core.totp;

/**
 * Результат начала привязки второго фактора.
 */
public final class Enrolment {

    /** Чем закончилось начало привязки. */
    public enum Status {
        /** Секрет создан. */
        STARTED,
        /** У игрока этот фактор уже подтверждён. */
        ALREADY_ENROLLED,
        /** Хранилище второго фактора недоступно. */
        UNAVAILABLE
    }

    private final Status status;
    private final String secret;

    private Enrolment(Status status, String secret) {
        this.status = status;
        this.secret = secret;
    }

    /**
     * The only outcome that carries a secret. The string is the base32 form handed to the player.
     */
    static Enrolment started(String base32Secret) {
        return new Enrolment(Status.STARTED, base32Secret);
    }

    /**
     * A refusal always carries a null secret, so check status() before reading secret().
     */
    static Enrolment refused(Status status) {
        return new Enrolment(status, null);
    }

    public Status status() {
        return status;
    }

    /** Секрет в base32; {@code null}, если привязка не началась. */
    public String secret() {
        return secret;
    }
}
