package dev.mcproject.clientlogin.shaded.core.totp;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Сессии администраторов: кто сейчас прошёл проверку второго фактора.
 *
 * <p>Сессии живут только в памяти процесса, на диск они не пишутся.
 */
public final class StaffSessions {

    private final TotpStore store;
    private final TotpService totp;
    private final AttemptLimiter limiter;
    private final Clock clock;
    private final SecureRandom random;
    private final Logger logger;

    /** Кто сейчас прошёл вторую проверку. Живёт только в памяти процесса. */
    private final Set<UUID> verified = ConcurrentHashMap.newKeySet();

    /** Подписчики на смену контекста модерации. */
    private final List<Consumer<UUID>> listeners = new CopyOnWriteArrayList<>();

    public StaffSessions(TotpStore store, TotpService totp, AttemptLimiter limiter,
                         Clock clock, SecureRandom random) {
        this(store, totp, limiter, clock, random, Logger.getLogger("authguard"));
    }

    public StaffSessions(TotpStore store, TotpService totp, AttemptLimiter limiter,
                         Clock clock, SecureRandom random, Logger logger) {
        this.store = store;
        this.totp = totp;
        this.limiter = limiter;
        this.clock = clock;
        this.random = random;
        this.logger = logger;
    }

    /** Подписка на смену контекста модерации: вызывается при каждой реальной смене состояния проверки игрока. */
    public void addListener(Consumer<UUID> listener) {
        listeners.add(listener);
    }

    /** Доступно ли хранилище второго фактора. */
    public boolean isAvailable() {
        return store.isAvailable();
    }

    /**
     * The store is checked first. A still-unconfirmed enrolment already reports
     * ENROLLED_UNVERIFIED, and a player without a record is NOT_ENROLLED whatever the session set
     * holds.
     */
    public StaffState state(UUID player) {
        if (!store.contains(player)) {
            return StaffState.NOT_ENROLLED;
        }
        return verified.contains(player) ? StaffState.VERIFIED : StaffState.ENROLLED_UNVERIFIED;
    }

    public boolean isVerified(UUID player) {
        return verified.contains(player);
    }

    /**
     * Начинает привязку: создаёт секрет и сохраняет его сразу, но <b>не подтверждённым</b> —
     * {@code lastUsedStep} остаётся 0. Повторный вызов перевыпускает секрет, пока не введён первый
     * верный код.
     */
    public synchronized Enrolment beginEnrolment(UUID player, String nick) {
        if (!store.isAvailable()) {
            return Enrolment.refused(Enrolment.Status.UNAVAILABLE);
        }
        // A confirmed record blocks a new enrolment. An unconfirmed one is overwritten with a
        // fresh secret, so any secret handed out earlier stops working.
        Optional<StaffRecord> existing = store.get(player);
        if (existing.isPresent() && existing.get().isConfirmed()) {
            return Enrolment.refused(Enrolment.Status.ALREADY_ENROLLED);
        }
        byte[] secret = TotpService.newSecret(random);
        try {
            store.enrol(player, nick, secret, clock.instant());
            return Enrolment.started(Base32.encode(secret));
        } catch (GeneralSecurityException ex) {
            logger.log(Level.SEVERE, "не удалось зашифровать секрет второго фактора", ex);
            return Enrolment.refused(Enrolment.Status.UNAVAILABLE);
        } finally {
            // The raw bytes are cleared on every path, including a failed encryption, after the
            // base32 string has been built.
            Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * Проверяет код. {@link VerifyResult#VERIFIED} открывает сессию администратора.
     */
    public synchronized VerifyResult verify(UUID player, String code) {
        if (!store.isAvailable()) {
            return VerifyResult.UNAVAILABLE;
        }
        Optional<StaffRecord> record = store.get(player);
        // A missing record returns before the limiter, so it costs the player no attempt.
        if (!record.isPresent()) {
            return VerifyResult.NOT_ENROLLED;
        }
        // Попытка учитывается до проверки кода, верного или нет: иначе код можно подобрать перебором.
        if (!limiter.tryAcquire(player)) {
            return VerifyResult.RATE_LIMITED;
        }
        byte[] secret;
        try {
            secret = store.secret(player);
        } catch (GeneralSecurityException ex) {
            // Ключ изменился или файл повреждён: фактор считается недоступным.
            logger.log(Level.SEVERE, "секрет второго фактора игрока " + record.get().nick
                    + " не расшифрован: другой " + SecretCipher.KEY + " или файл повреждён", ex);
            return VerifyResult.UNAVAILABLE;
        }
        OptionalLong step;
        try {
            // Steps at or before lastUsedStep never match inside verify, so a code that was
            // already accepted cannot open a second session.
            step = totp.verify(secret, code, record.get().lastUsedStep);
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        if (!step.isPresent()) {
            return VerifyResult.INVALID_CODE;
        }
        // The step is persisted before the session opens. For an unconfirmed enrolment, this first
        // positive step is what confirms it.
        store.markUsed(player, step.getAsLong());
        setVerified(player, true);
        return VerifyResult.VERIFIED;
    }

    /**
     * Гасит сессию игрока.
     */
    public void endSession(UUID player) {
        // Not synchronized because it only touches the concurrent session set. Listeners fire only
        // if the player was actually verified.
        setVerified(player, false);
    }

    /**
     * Сбрасывает второй фактор по нику без учёта регистра.
     *
     * <p>Если по нику сошлись несколько записей, сбрасываются все.
     */
    public synchronized ResetResult reset(String nick) {
        // This needs only a readable file, not a cipher, so an admin can still reset entries whose
        // secrets cannot be decrypted.
        if (!store.isLoaded()) {
            return ResetResult.STORE_UNREADABLE;
        }
        List<UUID> players = store.findByNick(nick);
        for (UUID player : players) {
            store.remove(player);
            setVerified(player, false);
        }
        return players.isEmpty() ? ResetResult.NOT_FOUND : ResetResult.REMOVED;
    }

    /** Меняет сессию только при реальной смене и оповещает подписчиков. */
    private void setVerified(UUID player, boolean value) {
        // Set add and remove report whether anything changed, so repeated calls never notify
        // listeners twice.
        boolean changed = value ? verified.add(player) : verified.remove(player);
        if (!changed) {
            return;
        }
        for (Consumer<UUID> listener : listeners) {
            try {
                listener.accept(player);
            } catch (RuntimeException ex) {
                // A failing listener is logged and skipped, so the remaining listeners still run
                // and the caller's result stands.
                logger.log(Level.WARNING, "ошибка обработчика смены контекста модерации", ex);
            }
        }
    }
}
