package dev.mcproject.clientlogin.shaded.core.login.client;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

/**
 * JWT device-assertion: {@code header.payload.signature},
 * {@code alg=ES256}, {@code typ=JWT}, {@code kid}. Подпись — ECDSA P-256
 * SHA256 в формате DER (так отдаёт {@link Signature}) переводится в
 * JOSE-формат {@code R||S} по 32 байта, как требует JWT.
 */
public final class Assertion {

    /** Время жизни assertion: 60 секунд от {@code iat}. */
    public static final long LIFETIME_SECONDS = 60;

    private Assertion() {
    }

    /** Собирает и подписывает assertion. {@code serverNow} — текущее время сервера. */
    public static String sign(DeviceKey key, String nick, String aud, String challenge,
                              long serverNow, String jti) throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", key.kid());

        JsonObject payload = new JsonObject();
        payload.addProperty("iss", nick);
        payload.addProperty("sub", nick);
        payload.addProperty("aud", aud);
        payload.addProperty("chl", challenge);
        payload.addProperty("jti", jti);
        payload.addProperty("iat", serverNow);
        // Server time in seconds plus LIFETIME_SECONDS: iat 1000 gives exp 1060.
        payload.addProperty("exp", serverNow + LIFETIME_SECONDS);

        // Both parts are unpadded base64url, so the signing input is pure ASCII and the US_ASCII
        // bytes below equal its UTF-8 bytes.
        String signingInput = base64(header.toString()) + '.' + base64(payload.toString());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.privateKey());
        signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        byte[] jose = derToJose(signer.sign());
        // The signature is always 64 bytes, so its unpadded base64url is 86 characters.
        return signingInput + '.' + Base64.getUrlEncoder().withoutPadding().encodeToString(jose);
    }

    /** Свежий {@code jti}: 16 случайных байт, base64url. */
    public static String newJti(SecureRandom random) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static final int COORDINATE_BYTES = 32;

    /**
     * Вырезает пары R, S из DER-подписи {@code SEQUENCE { INTEGER r, INTEGER s }}
     * в фиксированные 32-байтные беззнаковые (без 0x00 от DER-дополнения) big-endian.
     */
    static byte[] derToJose(byte[] der) throws GeneralSecurityException {
        if (der.length < 8 || der[0] != 0x30) {
            throw new GeneralSecurityException("подпись не в формате DER");
        }
        // DER length of the outer SEQUENCE: with the high bit clear it is one byte, so the first
        // INTEGER starts at 2. Otherwise the low bits count the length bytes that follow, so 0x81
        // puts the cursor at 3.
        int cursor = (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f);
        byte[] jose = new byte[COORDINATE_BYTES * 2];
        for (int i = 0; i < 2; i++) {
            if (der[cursor] != 0x02) {
                throw new GeneralSecurityException("подпись не в формате DER");
            }
            int length = der[cursor + 1];
            byte[] value = new byte[length];
            System.arraycopy(der, cursor + 2, value, 0, length);
            // Signum 1 reads the bytes as unsigned. toByteArray drops leading zeros but may
            // prepend one 0x00 sign byte when the top bit is set.
            byte[] unsigned = new BigInteger(1, value).toByteArray();
            // A 33-byte result (sign byte plus 32) skips 1. Values of 32 bytes or fewer are kept
            // whole.
            int skip = unsigned.length > COORDINATE_BYTES ? unsigned.length - COORDINATE_BYTES : 0;
            int kept = unsigned.length - skip;
            // R ends at byte 31 and S at byte 63, right-aligned. A 31-byte S lands at offset 33,
            // leaving byte 32 zero.
            System.arraycopy(unsigned, skip, jose, COORDINATE_BYTES * (i + 1) - kept, kept);
            cursor += 2 + length;
        }
        return jose;
    }
}
