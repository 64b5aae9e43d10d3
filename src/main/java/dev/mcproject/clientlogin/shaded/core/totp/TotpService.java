package dev.mcproject.clientlogin.shaded.core.totp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Locale;
import java.util.OptionalLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 TOTP: HMAC-SHA1, шаг 30 с, 6 цифр, настраиваемый допуск на соседние шаги.
 */
public final class TotpService {

    public static final int DIGITS = 6;
    public static final int STEP_SECONDS = 30;
    /** Длина случайного секрета до base32. */
    public static final int SECRET_BYTES = 20;

    /**
     * The index is the digit count, so digits must be 0..8. For example, 6 digits uses 1_000_000.
     */
    private static final int[] POWERS_OF_TEN = {
            1, 10, 100, 1000, 10_000, 100_000, 1_000_000, 10_000_000, 100_000_000
    };

    private final Clock clock;
    private final int window;

    /**
     * @param window допустимое расхождение в шагах в обе стороны; 1 — это ±30 с.
     */
    public TotpService(Clock clock, int window) {
        this.clock = clock;
        this.window = window;
    }

    /** Код для конкретного шага. */
    public static String generate(byte[] key, long step, int digits) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("HmacSHA1 недоступен", ex);
        }
        // Динамическое усечение RFC 4226 §5.3.
        int offset = hash[hash.length - 1] & 0x0F;
        // offset is 0..15 and SHA-1 yields 20 bytes, so offset + 3 stays in range. Masking the top
        // byte with 0x7F keeps the value non-negative before the modulo.
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        // The result is zero-padded: a remainder of 42 becomes "000042" for 6 digits.
        return String.format(Locale.ROOT, "%0" + digits + "d", binary % POWERS_OF_TEN[digits]);
    }

    /** Текущий шаг от начала эпохи UTC. */
    public long currentStep() {
        // floorDiv rounds down even before the epoch. Epoch second 59 is step 1, and second 60 is
        // step 2.
        return Math.floorDiv(clock.instant().getEpochSecond(), STEP_SECONDS);
    }

    /**
     * Проверяет код на окне шагов и возвращает первый совпавший шаг.
     *
     * <p>Шаг возвращается, а не только факт успеха: так принятый код нельзя использовать повторно в
     * пределах окна. Совпадения на шаге, который не новее {@code lastUsedStep}, не считаются.
     */
    public OptionalLong verify(byte[] key, String code, long lastUsedStep) {
        // Null, wrong-length or non-digit input returns early without computing any HMAC.
        if (code == null || code.length() != DIGITS || !code.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return OptionalLong.empty();
        }
        byte[] expected = code.getBytes(StandardCharsets.US_ASCII);
        long now = currentStep();
        // With window 1 this checks three steps, oldest first, so the earliest match newer than
        // lastUsedStep wins. MessageDigest.isEqual compares the whole arrays regardless of where
        // they differ.
        for (long step = now - window; step <= now + window; step++) {
            if (step > lastUsedStep && MessageDigest.isEqual(
                    generate(key, step, DIGITS).getBytes(StandardCharsets.US_ASCII), expected)) {
                return OptionalLong.of(step);
            }
        }
        return OptionalLong.empty();
    }

    /** Свежий случайный секрет из {@code SecureRandom}. */
    public static byte[] newSecret(SecureRandom random) {
        byte[] secret = new byte[SECRET_BYTES];
        random.nextBytes(secret);
        return secret;
    }

    /**
     * URI {@code otpauth://} для приложений-аутентификаторов. Секрет содержится в нём открытым текстом.
     */
    public static String otpauthUri(String issuer, String account, String base32Secret) {
        // Issuer and account are percent-encoded. The base32 secret is appended as is.
        return "otpauth://totp/" + encode(issuer) + ":" + encode(account)
                + "?secret=" + base32Secret
                + "&issuer=" + encode(issuer)
                + "&algorithm=SHA1"
                + "&digits=" + DIGITS
                + "&period=" + STEP_SECONDS;
    }

    private static String encode(String value) {
        try {
            // encode отдаёт '+' для пробела, а в otpauth это лишний плюс, а не пробел.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
