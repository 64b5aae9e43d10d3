/*
 * Runs the client side of a site login for one server address: receive parses each server frame
 * and routes hello, open and result to their handlers, which answer through the Client callbacks.
 * A hello either signs the server's challenge with a stored key for the nick and sends a device
 * message, or asks for a browser login by sending start with a fresh key. An open shows the link
 * only if it lies under the origin taken from the hello, and a result saves, copies, rejects or
 * deletes keys. The nick, origin and key fields carry state between frames, so open and result
 * rely on an earlier hello.
 */
package dev.mcproject.clientlogin;

import dev.mcproject.clientlogin.shaded.core.login.client.Assertion;
import dev.mcproject.clientlogin.shaded.core.login.client.DeviceKey;
import dev.mcproject.clientlogin.shaded.core.login.client.KeyStore;
import dev.mcproject.clientlogin.shaded.core.login.client.LoginMessages;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Drives one site login over the server's login channel. */
final class LoginSession {

    static final Logger LOGGER = LoggerFactory.getLogger("ClientLogin");
    private static final String TOKEN_PATH = "/oauth/token";

    /** What the handshake is allowed to touch: the send port and the login window. */
    interface Client {

        void send(byte[] payload);

        void showLogin(String url, String code);

        void closeLogin();
    }

    private final KeyStore keys;
    private final String server;
    private final String deviceName;
    private final Client client;
    /**
     * Supplies the random jti for each signed assertion.
     */
    private final SecureRandom random = new SecureRandom();

    private String nick;
    private String siteOrigin;
    /**
     * Key made for a browser login; it is saved only if a later ok result says remembered.
     */
    private DeviceKey pendingKey;
    /**
     * Stored key that signed the current attempt; result uses it to copy or reject the key per
     * address.
     */
    private KeyStore.Stored usedKey;

    LoginSession(KeyStore keys, String server, String deviceName, Client client) {
        this.keys = keys;
        // A null or blank address is stored as "unknown", so all such servers share one set of
        // saved keys.
        this.server = server == null || server.trim().isEmpty() ? "unknown" : server;
        this.deviceName = deviceName;
        this.client = client;
    }

    /** Sends the ready message, with the pack info when there is one. */
    void ready(String modVersion, Optional<PackInfo> pack) {
        client.send(ClientMessages.ready(modVersion, pack));
    }

    /** Reacts to one frame the server sent. */
    void receive(byte[] payload) {
        LoginMessages.Message message;
        try {
            message = LoginMessages.parse(payload);
        } catch (LoginMessages.MessageException e) {
            LOGGER.warn("Вход через сайт: сообщение сервера не по контракту: {}", e.getMessage());
            return;
        }
        if (!message.isSupported()) {
            LOGGER.warn("Вход через сайт: неподдерживаемое сообщение сервера: {}", message.type());
            return;
        }
        switch (message.type()) {
            case "hello" -> hello(message);
            case "open" -> open(message);
            case "result" -> result(message);
            default -> LOGGER.debug("Вход через сайт: неизвестный тип {}", message.type());
        }
    }

    private void hello(LoginMessages.Message hello) {
        var nickValue = hello.string("nick");
        var aud = hello.string("aud");
        var challenge = hello.string("challenge");
        // A missing time reads as -1, so the check below treats it like a missing field.
        var now = hello.number("now", -1L);
        if (nickValue == null || aud == null || challenge == null || now < 0) {
            LOGGER.warn("Вход через сайт: hello без нужных полей");
            return;
        }
        this.nick = nickValue;
        // A null origin is still stored, and it makes every later open frame be refused.
        siteOrigin = siteOrigin(aud);
        if (siteOrigin == null) {
            LOGGER.warn("Вход через сайт: адрес сайта в hello не http(s) - ссылки входа открываться не будут: {}", aud);
        }

        var stored = keys.find(server, nickValue);
        if (stored.isPresent()) {
            try {
                var assertion = Assertion.sign(stored.get().key(), nickValue, aud, challenge,
                        now, Assertion.newJti(random));
                // Set only once signing succeeded; if signing throws, the code falls through to a
                // browser login.
                usedKey = stored.get();
                client.send(LoginMessages.device(stored.get().kid(), assertion));
                return;
            } catch (GeneralSecurityException e) {
                LOGGER.warn("Вход через сайт: ключ компьютера не подписал вход - вход через браузер", e);
            }
        }
        startWithNewKey();
    }

    /** No usable key for this nick - the {@code start} carries a fresh public half, if one was made. */
    private void startWithNewKey() {
        try {
            // If generation fails, start is sent with a null key, and no key is saved after the
            // login.
            pendingKey = DeviceKey.generate();
        } catch (GeneralSecurityException e) {
            LOGGER.warn("Вход через сайт: ключ компьютера не создан", e);
            pendingKey = null;
        }
        var jwk = pendingKey == null ? null : pendingKey.publicJwk();
        client.send(LoginMessages.start(jwk, deviceName));
    }

    private void open(LoginMessages.Message open) {
        var url = open.string("url");
        if (!acceptsLink(siteOrigin, url)) {
            LOGGER.warn("Вход через сайт: ссылка не на сайт входа, не открываю: {}", url);
            return;
        }
        // Cleared so that a result for this browser login neither copies nor rejects the stored
        // key that was offered first.
        usedKey = null;                    // the login now goes through the browser, not a stored key
        client.showLogin(url, open.string("code"));
    }

    private void result(LoginMessages.Message result) {
        if (result.bool("ok")) {
            client.closeLogin();
            // A new key wins over the stored-key branch; without nick, which only hello sets,
            // nothing is saved.
            if (result.bool("remembered") && pendingKey != null && nick != null) {
                try {
                    keys.save(server, nick, pendingKey, deviceName, Instant.now());
                } catch (IOException e) {
                    LOGGER.warn("Вход через сайт: ключ компьютера не сохранён", e);
                }
            } else if (usedKey != null && usedKey.fromOtherAddress(server) && nick != null) {
                // A key from another address signed in here - store it for this address too.
                try {
                    keys.save(server, nick, usedKey.key(), usedKey.name(), usedKey.created());
                } catch (IOException e) {
                    LOGGER.warn("Вход через сайт: ключ компьютера не скопирован на этот адрес", e);
                }
            }
            pendingKey = null;
            usedKey = null;
            return;
        }

        // A revoked stored key is dropped here (or rejected only for this address), then a new
        // start is sent right away.
        if ("revoked".equals(result.string("reason")) && nick != null) {
            try {
                if (usedKey != null && usedKey.fromOtherAddress(server)) {
                    // The key belongs to another address: only stop offering it here.
                    keys.reject(server, nick, usedKey.kid());
                } else {
                    keys.delete(server, nick);
                }
            } catch (IOException e) {
                LOGGER.warn("Вход через сайт: отозванный ключ не удалён", e);
            }
            usedKey = null;
            startWithNewKey();
            return;
        }
        // Any other failure ends the attempt; nick and siteOrigin are kept for the next frames.
        pendingKey = null;
        usedKey = null;
    }

    /** Derives the site origin from {@code http(s)://host[:port]/oauth/token}, or null if unsafe. */
    static String siteOrigin(String aud) {
        if (aud == null || !aud.endsWith(TOKEN_PATH)) {
            return null;
        }
        var origin = aud.substring(0, aud.length() - TOKEN_PATH.length());
        final URI uri;
        try {
            uri = new URI(origin);
        } catch (URISyntaxException e) {
            return null;
        }
        return webAddress(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null
                ? origin : null;
    }

    /** Whether {@code url} is a web address under the site origin. */
    static boolean acceptsLink(String siteOrigin, String url) {
        if (siteOrigin == null || url == null || !url.startsWith(siteOrigin + "/")) {
            return false;
        }
        try {
            return webAddress(new URI(url));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean webAddress(URI uri) {
        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        return (scheme.equals("https") || scheme.equals("http"))
                && uri.getHost() != null
                && uri.getRawUserInfo() == null;
    }
}
