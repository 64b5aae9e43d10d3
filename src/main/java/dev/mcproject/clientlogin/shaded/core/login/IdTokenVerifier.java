/*
 * Checks a compact-serialised login token in a fixed order and turns the first failed check into
 * an InvalidIdToken tagged with a Failure kind. verify parses the token through Jose, asks the
 * KeySource for the public key named in the header and checks the signature with it. Only then
 * does it read iss, aud, exp, iat and preferred_username from the payload and compare them with
 * the issuer, client id, clock time and expected nick. On success the subject, nick and amr values
 * come back in an immutable Claims.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.interfaces.ECPublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Проверка id_token входа: подпись ES256 по {@code kid}, {@code iss}, {@code aud},
 * сроки {@code exp}/{@code iat} с допуском и совпадение {@code preferred_username}
 * с ником в игре.
 */
public final class IdTokenVerifier {

    /** Виды провала проверки. */
    public enum Failure {
        /** Токен не разобран, неизвестен {@code kid} или подпись неверна. */
        SIGNATURE,
        /** Неверный {@code iss}/{@code aud}, токен просрочен или из будущего. */
        CLAIMS,
        /** {@code preferred_username} не совпадает с ником в игре. */
        NICK_MISMATCH
    }

    /** Допуск на расхождение часов, в секундах. */
    public static final long LEEWAY_SECONDS = 30L;

    /**
     * iss must equal this value exactly, and clientId must appear in aud either as the whole value
     * or as one array element.
     */
    private final String issuer;
    private final String clientId;
    private final KeySource keys;
    private final Clock clock;

    public IdTokenVerifier(String issuer, String clientId, KeySource keys, Clock clock) {
        this.issuer = issuer;
        this.clientId = clientId;
        this.keys = keys;
        this.clock = clock;
    }

    /** Успешная проверка, с нужными полями из {@code id_token}. */
    public static final class Claims {
        private final String subject;
        private final String nick;
        private final List<String> amr;

        Claims(String subject, String nick, List<String> amr) {
            this.subject = subject;
            this.nick = nick;
            // verify passes a list freshly built by strings, so callers of amr cannot change it
            // through this view.
            this.amr = Collections.unmodifiableList(amr);
        }

        public String subject() {
            return subject;
        }

        public String nick() {
            return nick;
        }

        public List<String> amr() {
            return amr;
        }

        /** {@code true}, если в {@code amr} есть {@code swk}, то есть вход ключом устройства. */
        public boolean viaDeviceKey() {
            return amr.contains("swk");
        }
    }

    public static final class InvalidIdToken extends Exception {
        private static final long serialVersionUID = 1L;

        private final Failure failure;

        InvalidIdToken(Failure failure, String message) {
            super(message);
            this.failure = failure;
        }

        public Failure failure() {
            return failure;
        }
    }

    /**
     * Проверить {@code id_token} для ника {@code expectedNick}.
     *
     * @throws InvalidIdToken при первом провале, с его видом
     */
    public Claims verify(String idToken, String expectedNick) throws InvalidIdToken {
        Jose.Jws jws;
        try {
            jws = Jose.parse(idToken);
        } catch (Jose.JoseException e) {
            throw new InvalidIdToken(Failure.SIGNATURE, e.getMessage());
        }

        // A header without kid never reaches the KeySource and fails like an unknown key, with
        // null shown in the message.
        ECPublicKey key = jws.kid() == null ? null : keys.key(jws.kid());
        if (key == null) {
            throw new InvalidIdToken(Failure.SIGNATURE,
                    "ключ подписи " + jws.kid() + " неизвестен");
        }
        if (!jws.verify(key)) {
            throw new InvalidIdToken(Failure.SIGNATURE, "подпись ID-токена неверна");
        }

        JsonObject claims = jws.payload();
        // Jose.string turns any primitive into text, so a numeric iss is compared by its string
        // form.
        if (!issuer.equals(Jose.string(claims, "iss"))) {
            throw new InvalidIdToken(Failure.CLAIMS, "iss не совпадает с " + issuer);
        }
        if (!audienceMatches(claims.get("aud"))) {
            throw new InvalidIdToken(Failure.CLAIMS, "aud не " + clientId);
        }

        // Both bounds allow LEEWAY_SECONDS of skew: with exp 1000 a check at 1029 passes and one
        // at 1030 fails, and with iat 1000 a check at 969 fails and one at 970 passes. A missing
        // or non-numeric exp fails, while a missing iat is ignored.
        long now = clock.instant().getEpochSecond();
        Long expires = number(claims, "exp");
        Long issuedAt = number(claims, "iat");
        if (expires == null || now >= expires + LEEWAY_SECONDS) {
            throw new InvalidIdToken(Failure.CLAIMS, "срок ID-токена истёк");
        }
        if (issuedAt != null && issuedAt > now + LEEWAY_SECONDS) {
            throw new InvalidIdToken(Failure.CLAIMS, "ID-токен из будущего: часы сервера отстают");
        }

        String nick = Jose.string(claims, "preferred_username");
        // The comparison is exact and case-sensitive, and a missing preferred_username fails here
        // with null shown in the message.
        if (nick == null || !nick.equals(expectedNick)) {
            throw new InvalidIdToken(Failure.NICK_MISMATCH,
                    "токен выдан на ник " + nick + ", а в игре " + expectedNick);
        }
        // An absent sub gives a null subject, and a missing or non-array amr gives an empty list.
        return new Claims(Jose.string(claims, "sub"), nick, strings(claims.get("amr")));
    }

    /**
     * Accepts aud as a single primitive equal to clientId or as an array with such an element
     * among its primitives. A missing aud, an object, or an array without a match gives false.
     */
    private boolean audienceMatches(JsonElement aud) {
        if (aud == null) {
            return false;
        }
        if (aud.isJsonPrimitive()) {
            return clientId.equals(aud.getAsString());
        }
        if (aud.isJsonArray()) {
            for (JsonElement item : aud.getAsJsonArray()) {
                if (item.isJsonPrimitive() && clientId.equals(item.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives null instead of throwing when the field is missing, is not a primitive, or is a string
     * such as "1000", so verify treats all of these as absent.
     */
    private static Long number(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsLong() : null;
    }

    /**
     * Keeps only primitive elements, as text, and drops nested arrays, objects and JSON nulls.
     */
    private static List<String> strings(JsonElement value) {
        List<String> out = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement item : array) {
                if (item.isJsonPrimitive()) {
                    out.add(item.getAsString());
                }
            }
        }
        return out;
    }

    /** Откуда берётся публичный ключ по {@code kid}. */
    public interface KeySource {
        ECPublicKey key(String kid);
    }
}
