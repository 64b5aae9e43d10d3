/*
 * Caches P-256 signature keys by kid and refetches the whole key set through Fetch only when a
 * lookup misses. key is synchronized, so the cache map and lastFetch are read and changed under
 * one lock. load builds a complete new map before replacing the old one, so a body that fails
 * part-way leaves the earlier keys in place.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.interfaces.ECPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Ключи подписи сайта из JWKS. Для неизвестного {@code kid} набор ключей
 * перекачивается, но не чаще, чем раз в {@link #REFRESH_PAUSE}.
 */
public final class Jwks implements IdTokenVerifier.KeySource {

    public interface Fetch {
        String jwks() throws IOException;
    }

    /** Наименьшая пауза между перекачками ключей. */
    static final Duration REFRESH_PAUSE = Duration.ofMinutes(1);

    private final Fetch fetch;
    private final Clock clock;
    private final Logger logger;

    private final Map<String, ECPublicKey> keys = new HashMap<>();
    /**
     * Null until the first fetch attempt. It is set before fetching, so a failed attempt also
     * starts the pause.
     */
    private Instant lastFetch;

    public Jwks(Fetch fetch, Clock clock, Logger logger) {
        this.fetch = fetch;
        this.clock = clock;
        this.logger = logger;
    }

    @Override
    public synchronized ECPublicKey key(String kid) {
        ECPublicKey known = keys.get(kid);
        if (known != null) {
            return known;
        }
        Instant now = clock.instant();
        // A miss within REFRESH_PAUSE of the last attempt returns null without fetching. After an
        // attempt at second 0, a miss at second 40 returns null, and one at second 60 fetches
        // again, since an equal duration is not below the pause.
        if (lastFetch != null && Duration.between(lastFetch, now).compareTo(REFRESH_PAUSE) < 0) {
            return null;
        }
        lastFetch = now;
        try {
            load(fetch.jwks());
        } catch (IOException | JsonParseException | IllegalStateException | NullPointerException
                | ClassCastException e) {
            // Прежние ключи остаются как были.
            logger.warning("[вход через сайт] ключи подписи сайта не загружены: " + e.getMessage());
        }
        return keys.get(kid);
    }

    private void load(String body) {
        // A body that is not an object, lacks a keys array or holds a non-object entry throws
        // before the cache is touched, and key catches these. Entries without kid are skipped, and
        // a later entry with the same kid replaces an earlier one.
        JsonObject root = new JsonParser().parse(body).getAsJsonObject();
        Map<String, ECPublicKey> loaded = new HashMap<>();
        for (JsonElement item : root.getAsJsonArray("keys")) {
            JsonObject jwk = item.getAsJsonObject();
            String kid = Jose.string(jwk, "kid");
            if (kid == null) {
                continue;
            }
            try {
                loaded.put(kid, Jose.publicKey(jwk));
            } catch (Jose.JoseException e) {
                logger.warning("[вход через сайт] ключ " + kid + " пропущен: " + e.getMessage());
            }
        }
        keys.clear();
        keys.putAll(loaded);
    }
}
