/*
 * Holds one subscription as the site returns it: a nick, a tier and its start and end instants,
 * all four required to be non-null. parse reads a Gson object strictly through string() and
 * SubscriptionTier.parse, and toJson writes the same four keys back, so a record survives a round
 * trip through the cache file. Equality and hashing use all four fields.
 */
package dev.mcproject.clientlogin.shaded.core.site;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.subscription.SubscriptionTier;

import java.time.Instant;
import java.util.Objects;

/** Подписка, как её отдаёт сайт подписок. */
public final class SiteRecord {

    private final String nick;
    private final SubscriptionTier tier;
    private final Instant startedAt;
    private final Instant expiresAt;

    public SiteRecord(String nick, SubscriptionTier tier, Instant startedAt, Instant expiresAt) {
        this.nick = Objects.requireNonNull(nick, "nick");
        this.tier = Objects.requireNonNull(tier, "tier");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /**
     * Разбирает запись строго: все четыре поля обязательны,
     * неизвестный {@code tier} — ошибка.
     */
    public static SiteRecord parse(JsonObject json) throws JsonParseException {
        // The tier string is read into a local first so that the exception for an unknown tier can
        // quote the rejected value.
        String tier = string(json, "tier");
        return new SiteRecord(
                string(json, "nick"),
                SubscriptionTier.parse(tier).orElseThrow(
                        () -> new JsonParseException("неизвестный уровень " + tier)),
                Json.parseInstant(string(json, "startedAt")),
                Json.parseInstant(string(json, "expiresAt"))
        );
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("nick", nick);
        json.addProperty("tier", tier.id());
        json.addProperty("startedAt", Json.formatInstant(startedAt));
        json.addProperty("expiresAt", Json.formatInstant(expiresAt));
        return json;
    }

    public String nick() {
        return nick;
    }

    public SubscriptionTier tier() {
        return tier;
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant expiresAt() {
        return expiresAt;
    }

    /**
     * Package-private because SubscriptionCache reuses it for fetchedAt. Only a JSON string
     * passes: a missing key, null, a number or an object throws, so {"nick": 5} fails with
     * JsonParseException.
     */
    static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("нет строкового поля " + key);
        }
        return value.getAsString();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SiteRecord)) {
            return false;
        }
        SiteRecord that = (SiteRecord) other;
        // The nick is compared case-sensitively here, while SubscriptionCache.merge treats nicks
        // that differ only in case as the same player.
        return nick.equals(that.nick)
                && tier == that.tier
                && startedAt.equals(that.startedAt)
                && expiresAt.equals(that.expiresAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nick, tier, startedAt, expiresAt);
    }

    @Override
    public String toString() {
        return nick + " " + tier.id() + " " + startedAt + " - " + expiresAt;
    }
}
