/*
 * Splits a compact JWS into decoded header, payload and signature, checks an ES256 signature
 * against a P-256 key, and builds such keys from JWK objects. parse does no cryptography: it keeps
 * the exact ASCII bytes of the first two encoded parts as the signing input. Jws.verify later
 * passes that input to the platform SHA256withECDSA verifier, together with the signature. The
 * signature arrives in the raw 64-byte r||s form that JOSE uses, and joseToDer rewrites it into
 * the DER sequence the JCE expects. publicKey decodes the x and y coordinates and pairs them with
 * the secp256r1 curve parameters.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * Разбор JWS в компактной сериализации, проверка подписи ES256 и чтение
 * публичных ключей EC P-256 из JWK.
 *
 * <p>{@link #parse} только раскладывает токен на части; подпись сличается
 * отдельным вызовом {@link Jws#verify}.
 */
public final class Jose {

    private Jose() {
    }

    /** Сбой разбора или проверки. */
    public static final class JoseException extends Exception {
        private static final long serialVersionUID = 1L;

        public JoseException(String message) {
            super(message);
        }
    }

    /**
     * Size of one P-256 coordinate and of each half of an ES256 signature.
     */
    private static final int COORDINATE_BYTES = 32;

    /** Разобранный, ещё не проверенный JWS. */
    public static final class Jws {
        private final JsonObject header;
        private final JsonObject payload;
        private final byte[] signingInput;
        private final byte[] signature;

        Jws(JsonObject header, JsonObject payload, byte[] signingInput, byte[] signature) {
            this.header = header;
            this.payload = payload;
            this.signingInput = signingInput;
            this.signature = signature;
        }

        public JsonObject header() {
            return header;
        }

        public JsonObject payload() {
            return payload;
        }

        /** Идентификатор ключа из заголовка. */
        public String kid() {
            JsonElement kid = header.get("kid");
            return kid != null && kid.isJsonPrimitive() ? kid.getAsString() : null;
        }

        /**
         * Проверить подпись {@code ES256} данным ключом. Заголовок {@code alg}
         * обязан быть {@code ES256}. Любой сбой даёт {@code false}, не исключение.
         */
        public boolean verify(ECPublicKey key) {
            JsonElement alg = header.get("alg");
            // Only the header value ES256 is accepted, so the token cannot choose another
            // algorithm for this key.
            if (alg == null || !alg.isJsonPrimitive() || !"ES256".equals(alg.getAsString())) {
                return false;
            }
            // A JOSE ES256 signature is r and s of 32 bytes each. Other lengths, including the
            // empty signature from a trailing dot, are refused before joseToDer, which reads
            // exactly 64 bytes.
            if (signature.length != 2 * COORDINATE_BYTES) {
                return false;
            }
            try {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                verifier.update(signingInput);
                return verifier.verify(joseToDer(signature));
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    /** Раскладывает компактный JWS на части, не проверяя подпись. */
    public static Jws parse(String compact) throws JoseException {
        if (compact == null) {
            throw new JoseException("нет JWS");
        }
        // The -1 limit keeps trailing empty parts, so "a.b." yields three parts with an empty
        // signature, while "a.b" yields two and is rejected.
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 3) {
            throw new JoseException("JWS из трёх частей ожидался");
        }
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonObject header = object(decoder.decode(parts[0]));
            JsonObject payload = object(decoder.decode(parts[1]));
            byte[] signature = decoder.decode(parts[2]);
            // The signature covers the encoded text as received, so the original parts are reused
            // rather than re-encoded from the parsed JSON.
            byte[] signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
            return new Jws(header, payload, signingInput, signature);
        } catch (IllegalArgumentException | JsonParseException | IllegalStateException e) {
            throw new JoseException("JWS не разобран: " + e.getMessage());
        }
    }

    /** Публичный ключ EC P-256 из JWK. */
    public static ECPublicKey publicKey(JsonObject jwk) throws JoseException {
        if (!"EC".equals(string(jwk, "kty")) || !"P-256".equals(string(jwk, "crv"))) {
            throw new JoseException("ожидался ключ EC P-256");
        }
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            byte[] x = decoder.decode(string(jwk, "x"));
            byte[] y = decoder.decode(string(jwk, "y"));
            // This JoseException is not one of the caught types, so it leaves the method with its
            // own message.
            if (x.length != COORDINATE_BYTES || y.length != COORDINATE_BYTES) {
                throw new JoseException("координаты ключа не по 32 байта");
            }
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            // Signum 1 reads the bytes as unsigned big-endian, so a coordinate whose first byte is
            // above 0x7F stays positive.
            ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
            return (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(point, spec));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new JoseException("ключ не разобран: " + e.getMessage());
        }
    }

    /** Подпись JOSE (сырое {@code r||s}) в DER, как её читает JCE. */
    static byte[] joseToDer(byte[] jose) {
        // The output is SEQUENCE(INTEGER r, INTEGER s) with one-byte lengths. Each integer is at
        // most 33 bytes, so the sequence body is at most 4 + 33 + 33 = 70, below the 128 limit of
        // the short length form.
        byte[] r = integer(Arrays.copyOfRange(jose, 0, COORDINATE_BYTES));
        byte[] s = integer(Arrays.copyOfRange(jose, COORDINATE_BYTES, 2 * COORDINATE_BYTES));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + r.length + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /**
     * Turns a 32-byte unsigned half into DER INTEGER content. Leading zero bytes are stripped, but
     * the last byte is always kept, and a 0x00 is prepended when the top bit is set so the value
     * reads as positive. For a half starting 00 00 85, the two zeros go, leaving 30 bytes led by
     * 85, and padding makes it 31 bytes starting 00 85.
     */
    private static byte[] integer(byte[] unsigned) {
        int start = 0;
        while (start < unsigned.length - 1 && unsigned[start] == 0) {
            start++;
        }
        byte[] trimmed = Arrays.copyOfRange(unsigned, start, unsigned.length);
        if ((trimmed[0] & 0x80) == 0) {
            return trimmed;
        }
        byte[] padded = new byte[trimmed.length + 1];
        System.arraycopy(trimmed, 0, padded, 1, trimmed.length);
        return padded;
    }

    private static JsonObject object(byte[] json) {
        return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Returns any primitive as text, so numbers and booleans read as strings. A missing field,
     * JSON null, an object or an array gives null.
     */
    static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
