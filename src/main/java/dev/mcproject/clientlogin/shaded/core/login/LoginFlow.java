package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Orchestrates the entry through the site without any platform calls: through {@link Tasks} it
 * plans deadlines and moves network work to a background thread and back to the main one.
 *
 * <p>What a run goes through: the first ready of the mod is answered with hello. Then either the
 * fast entry - a device key assertion is redeemed by the site, no browser - or the slow one - the
 * site opens a device code and the player is shown where to enter it. The success end admits the
 * player into the game; the negative one kicks it with the reason.
 *
 * <p>{@link #join(Connection)} plans two deadline tasks - a hint about the assembly with the entry
 * mod after 10 seconds, and a kick by timeout after 3 minutes. They do nothing once the connection
 * has gone away or the entry is finished.
 *
 * <p>In the browser mode the link and the device code are repeated in chat every 30 seconds.
 */
public final class LoginFlow {

    public static final Duration DEADLINE = Duration.ofSeconds(180);
    public static final Duration NO_MOD_HINT_AFTER = Duration.ofSeconds(10);
    public static final Duration LINK_REPEAT = Duration.ofSeconds(30);

    /** Seconds added to the poll interval on slow_down. */
    static final int SLOW_DOWN_STEP_SECONDS = 5;

    private enum State {
        WAITING_READY, HELLO_SENT, DEVICE, BROWSER, DONE
    }

    /** A mod's connection through the whole entry. */
    public interface Connection {
        UUID id();
        String nick();
        /** To send to the mod's channel. */
        void send(byte[] data);
        /** To show in the player's chat. */
        void chat(String message);
        /** To break off the connection with the reason. */
        void kick(String reason);
        boolean online();
    }

    /** Scheduling facade: background work, main-thread work and delayed work. */
    public interface Tasks {
        void async(Runnable work);
        void main(Runnable work);
        void later(Runnable work, Duration delay);
    }

    public interface Auth {
        boolean authenticated(Connection player);
        void admit(Connection player);
    }

    private static final class Session {
        final String challenge;
        State state = State.WAITING_READY;
        boolean challengeUsed;
        String deviceKid;
        String deviceCode;
        String url;
        String userCode;
        int intervalSeconds = 1;

        Session(String challenge) {
            this.challenge = challenge;
        }
    }

    /** Running entry sessions by player id. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private final SiteClient site;
    private final IdTokenVerifier verifier;
    private final Auth auth;
    private final Tasks tasks;
    private final Clock clock;
    private final Supplier<String> challenges;
    private final String installUrl;
    private final Logger logger;

    public LoginFlow(SiteClient site, IdTokenVerifier verifier, Auth auth, Tasks tasks,
                     Clock clock, Supplier<String> challenges, String installUrl, Logger logger) {
        this.site = site;
        this.verifier = verifier;
        this.auth = auth;
        this.tasks = tasks;
        this.clock = clock;
        this.challenges = challenges;
        this.installUrl = installUrl;
        this.logger = logger;
    }

    /** A source of challenges: 32 random bytes in base64url without padding. */
    public static Supplier<String> randomChallenges(SecureRandom random) {
        return () -> {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            // 32 bytes are 256 bits, which give 43 base64url characters without padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        };
    }

    /** The player has entered - a session of the entry and deadlines are planned. */
    public void join(Connection player) {
        // Players already authenticated get no session, so waiting returns false and their
        // messages are ignored.
        if (auth.authenticated(player)) {
            return;
        }
        Session session = new Session(challenges.get());
        sessions.put(player.id(), session);
        // Each delayed task hops to the main thread before it reads or changes the session.
        tasks.later(() -> tasks.main(() -> noModHint(player, session)), NO_MOD_HINT_AFTER);
        tasks.later(() -> tasks.main(() -> deadline(player, session)), DEADLINE);
    }

    /** The player has left - the session is forgotten, pending tasks then do nothing. */
    public void quit(UUID playerId) {
        sessions.remove(playerId);
    }

    public boolean waiting(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    /** A message from the mod's channel from this connection. */
    public void message(Connection player, byte[] data) {
        LoginChannel.Message message;
        try {
            message = LoginChannel.parse(data);
        } catch (LoginChannel.MessageException e) {
            logger.warning("[вход через сайт] от " + player.nick() + " сообщение не по контракту: " + e.getMessage());
            return;
        }
        if (!message.isSupported()) {
            logger.warning("[вход через сайт] от " + player.nick() + " неподдерживаемое сообщение: " + message);
            return;
        }
        Session session = sessions.get(player.id());
        // Messages without a session or after the end are dropped silently.
        if (session == null || session.state == State.DONE) {
            return;
        }

        switch (message.type()) {
            case "ready" -> ready(player, session);
            case "device" -> device(player, session, message);
            case "start" -> start(player, session, message);
            default -> logger.fine("[вход через сайт] неизвестный тип сообщения " + message.type());
        }
    }

    /* The first ready is answered with hello carrying the challenge. */
    private void ready(Connection player, Session session) {
        // Only the first ready is answered; repeated ready messages change nothing.
        if (session.state != State.WAITING_READY) {
            return;
        }
        session.state = State.HELLO_SENT;
        player.send(LoginChannel.hello(session.challenge, player.nick(), site.settings().tokenAudience(), clock.instant().getEpochSecond()));
    }

    /* A device key with a fitting assertion goes to the site, otherwise the browser is used. */

    private void device(Connection player, Session session, LoginChannel.Message message) {
        if (session.state != State.HELLO_SENT) {
            return;
        }
        String kid = message.string("kid");
        String assertion = message.string("assertion");
        // Any missing field or failed local check sends the player to the browser instead of the
        // site.
        if (kid == null || assertion == null || !assertionFitsConnection(player, session, assertion)) {
            browser(player, session, null, null);
            return;
        }
        // Set before the background redeem, so a second device or start message is ignored
        // meanwhile.
        session.state = State.DEVICE;
        session.deviceKid = kid;
        tasks.async(() -> redeem(player, session, assertion));
    }

    /** A local check: one challenge is checked once; a stale assertion, a foreign nick or a foreign challenge is not sent to the site. */
    private boolean assertionFitsConnection(Connection player, Session session, String assertion) {
        if (session.challengeUsed) {
            return false;
        }
        // Marked before parsing, so even a malformed assertion uses up the challenge; after a
        // revoked key resets the state, a second device message fails here and goes to the
        // browser.
        session.challengeUsed = true;
        JsonObject payload;
        try {
            payload = Jose.parse(assertion).payload();
        } catch (Jose.JoseException e) {
            return false;
        }
        long now = clock.instant().getEpochSecond();
        // exp stays null when it is absent or not a primitive, and the check below then fails.
        Long exp = payload.has("exp") && payload.get("exp").isJsonPrimitive() ? payload.get("exp").getAsLong() : null;
        return player.nick().equals(Jose.string(payload, "sub"))
                && session.challenge.equals(Jose.string(payload, "chl"))
                && exp != null && exp + IdTokenVerifier.LEEWAY_SECONDS > now;
    }

    private void redeem(Connection player, Session session, String assertion) {
        SiteClient.TokenResponse response;
        try {
            response = site.redeemAssertion(assertion);
        } catch (SiteClient.SiteUnavailable e) {
            unavailable(player, session, e);
            return;
        }
        if (response.isSuccess()) {
            // A redeemed device key always counts as remembered and reports the kid the mod sent.
            verified(player, session, response.idToken(), true, session.deviceKid);
            return;
        }
        /* A revoked key is reported to the mod, deleted accounts and nick mismatches are kicked,
           other errors are logged and kicked; other invalid_grant cases fall back to the browser. */
        String reason = "invalid_grant".equals(response.error()) ? response.errorDescription() : null;
        tasks.main(() -> {
            if ("revoked".equals(reason)) {
                // Back to HELLO_SENT so that a following start message is accepted and the player
                // can continue through the browser.
                session.state = State.HELLO_SENT;
                player.send(LoginChannel.resultFailed("revoked"));
                player.chat(LoginTexts.REVOKED);
            } else if ("deleted".equals(reason)) {
                fail(player, session, "deleted", LoginTexts.DELETED);
            } else if ("nick_mismatch".equals(reason)) {
                fail(player, session, "nick_mismatch", LoginTexts.format(LoginTexts.NICK_MISMATCH, player.nick()));
            } else if (reason == null && !"invalid_grant".equals(response.error())) {
                logger.warning("[вход через сайт] вход ключом " + player.nick() + ": " + response.error());
                fail(player, session, "error",
                        LoginTexts.ERROR);
            } else {
                browser(player, session, null, null);
            }
        });
    }

    /**
     * The player has chosen the browser: the public key of the device is optional, so that the site can remember the device.
     */
    private void start(Connection player, Session session, LoginChannel.Message message) {
        if (session.state != State.HELLO_SENT) {
            return;
        }
        JsonObject jwk = message.object("jwk");
        browser(player, session, jwk == null ? null : jwk.toString(), message.string("name"));
    }

    /** Switches to the browser mode and asks the site for a device code in the background. */
    private void browser(Connection player, Session session, String deviceJwk, String deviceName) {
        // Set before the background request, so repeated start or device messages are ignored
        // while the code is being requested.
        session.state = State.BROWSER;
        tasks.async(() -> {
            SiteClient.DeviceAuthorization code;
            try {
                code = site.authorizeDevice(player.nick(), deviceJwk, deviceName);
            } catch (SiteClient.SiteUnavailable e) {
                unavailable(player, session, e);
                return;
            } catch (SiteClient.TokenError e) {
                logger.warning("[вход через сайт] код устройства для " + player.nick() + ": " + e.getMessage());
                tasks.main(() -> fail(player, session, "error",
                        LoginTexts.ERROR));
                return;
            }
            tasks.main(() -> opened(player, session, code));
        });
    }

    private void opened(Connection player, Session session, SiteClient.DeviceAuthorization code) {
        // The code may arrive after the player has left or the entry has ended; it is then
        // discarded.
        if (!active(player, session)) {
            return;
        }
        session.deviceCode = code.deviceCode();
        session.url = code.verificationUriComplete();
        session.userCode = code.userCode();
        // At least 1 second, so a zero or negative interval from the site cannot produce a poll
        // with no delay.
        session.intervalSeconds = Math.max(1, code.interval());
        player.send(LoginChannel.open(session.url, session.userCode, code.expiresIn()));
        player.chat(LoginTexts.format(LoginTexts.OPEN,
                session.url, session.userCode));
        schedulePoll(player, session);
        // The repeat starts only once a code is shown and stops as soon as the state leaves
        // BROWSER.
        tasks.later(() -> tasks.main(() -> repeatLink(player, session)), LINK_REPEAT);
    }

    private void repeatLink(Connection player, Session session) {
        if (active(player, session) && session.state == State.BROWSER) {
            player.chat(LoginTexts.format(LoginTexts.OPEN,
                    session.url, session.userCode));
            // Each repeat plans the next one, 30 seconds apart.
            tasks.later(() -> tasks.main(() -> repeatLink(player, session)), LINK_REPEAT);
        }
    }

    /** Schedules the next poll of the site after the current interval. */
    private void schedulePoll(Connection player, Session session) {
        // Unlike the other delayed tasks, poll is not wrapped in tasks.main: it makes the site
        // call itself and hands every verdict over through tasks.main.
        tasks.later(() -> poll(player, session), Duration.ofSeconds(session.intervalSeconds));
    }

    private void poll(Connection player, Session session) {
        if (active(player, session) && session.state == State.BROWSER) {
            SiteClient.TokenResponse response;
            try {
                response = site.poll(session.deviceCode);
            } catch (SiteClient.SiteUnavailable e) {
                unavailable(player, session, e);
                return;
            }
            if (response.isSuccess()) {
                // A missing deviceRemembered counts as not remembered.
                verified(player, session, response.idToken(), Boolean.TRUE.equals(response.deviceRemembered()), response.deviceKid());
                return;
            }
            String error = response.error();
            tasks.main(() -> {
                if ("authorization_pending".equals(error)) {
                    schedulePoll(player, session);
                } else if ("slow_down".equals(error)) {
                    /* the poll interval grows with each slow_down */
                    session.intervalSeconds += SLOW_DOWN_STEP_SECONDS;
                    schedulePoll(player, session);
                } else if ("access_denied".equals(error)) {
                    fail(player, session, "denied", LoginTexts.DENIED);
                } else if ("expired_token".equals(error)) {
                    fail(player, session, "expired", LoginTexts.EXPIRED);
                } else {
                    logger.warning("[вход через сайт] опрос для " + player.nick() + ": " + error);
                    fail(player, session, "error",
                            LoginTexts.ERROR);
                }
            });
        }
    }

    /* The ID token is verified off the main thread; the verdict goes to the main thread. */

    private void verified(Connection player, Session session, String idToken, boolean remembered, String kid) {
        IdTokenVerifier.Claims claims;
        try {
            claims = verifier.verify(idToken, player.nick());
        } catch (IdTokenVerifier.InvalidIdToken e) {
            logger.warning("[вход через сайт] ID-токен для " + player.nick() + " отклонён: " + e.getMessage());
            // Only a nick mismatch gets its own text; every other rejection of the token gets the
            // generic one.
            boolean nick = e.failure() == IdTokenVerifier.Failure.NICK_MISMATCH;
            tasks.main(() -> fail(player, session,
                    nick ? "nick_mismatch" : "error",
                    nick ? LoginTexts.format(LoginTexts.NICK_MISMATCH, player.nick())
                            : LoginTexts.ERROR));
            return;
        }
        // Admission happens on the main thread, where admit checks again that the session is still
        // current.
        tasks.main(() -> admit(player, session, claims, remembered, kid));
    }

    private void admit(Connection player, Session session, IdTokenVerifier.Claims claims, boolean remembered, String kid) {
        if (!active(player, session)) {
            return;
        }
        // The player is admitted first; the session is then closed and removed before the result
        // goes to the mod.
        auth.admit(player);
        session.state = State.DONE;
        // Same rule as in fail: only this session is removed, never a newer one under the same id.
        sessions.remove(player.id(), session);
        player.send(LoginChannel.resultOk(remembered, kid));
        player.chat(remembered
                ? LoginTexts.DONE_REMEMBERED
                : LoginTexts.DONE);
        logger.info("[вход через сайт] " + player.nick() + " вошёл "
                + (claims.viaDeviceKey() ? "ключом компьютера" : "через браузер")
                + (remembered && !claims.viaDeviceKey() ? ", компьютер запомнен" : ""));
    }

    private void unavailable(Connection player, Session session, SiteClient.SiteUnavailable e) {
        logger.warning("[вход через сайт] сайт недоступен (" + player.nick() + "): " + e.getMessage());
        tasks.main(() -> fail(player, session, "site_unavailable", LoginTexts.SITE_UNAVAILABLE));
    }

    /**
     * Does nothing when the connection is gone or the session has been replaced or already ended,
     * so a later failure cannot kick twice.
     */
    private void fail(Connection player, Session session, String reason, String text) {
        if (!active(player, session)) {
            return;
        }
        session.state = State.DONE;
        // The two-argument remove drops the entry only while it still maps to this session, so a
        // newer session from a rejoin is kept.
        sessions.remove(player.id(), session);
        player.send(LoginChannel.resultFailed(reason));
        player.kick(text);
    }

    /** A hint about the assembly with the entry mod, shown only while no ready has arrived. */
    private void noModHint(Connection player, Session session) {
        // Skipped once the mod has sent ready or the player has been admitted in another way.
        if (active(player, session) && session.state == State.WAITING_READY && !auth.authenticated(player)) {
            player.chat(LoginTexts.format(LoginTexts.NO_MOD, installUrl));
        }
    }

    private void deadline(Connection player, Session session) {
        // Fires 180 seconds after join whatever stage the entry has reached, including a running
        // browser poll.
        if (active(player, session) && !auth.authenticated(player)) {
            fail(player, session, "expired", LoginTexts.EXPIRED);
        }
    }

    /** Pending tasks hold the session by reference: they act only while the connection is online and the session is still current and unfinished. */
    private boolean active(Connection player, Session session) {
        // Compares by identity, so tasks left over from an earlier session of the same player id
        // stay inert after a rejoin has put a new session in the map.
        return player.online() && sessions.get(player.id()) == session && session.state != State.DONE;
    }
}
