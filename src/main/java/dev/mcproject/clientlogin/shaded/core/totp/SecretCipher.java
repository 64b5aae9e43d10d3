package dev.mcproject.clientlogin.shaded.core.totp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование секретов второго фактора: AES-256-GCM со случайным nonce.
 *
 * <p>Ключ — переменная окружения {@value #KEY}: 32 байта в Base64
 * ({@code openssl rand -base64 32}). Дополнительные данные (UUID игрока) привязывают секрет к
 * владельцу: перенесённый в чужую запись он не расшифруется.
 */
public final class SecretCipher {

    public static final String KEY = "AUTHGUARD_SECRET_KEY";

    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private SecretCipher(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * Шифр из {@value #KEY}. Без пригодного ключа шифра нет, а причина уходит в {@code warnings}.
     */
    public static Optional<SecretCipher> fromEnvironment(Function<String, String> env,
                                                         Consumer<String> warnings) {
        String value = env.apply(KEY);
        if (value == null || value.trim().isEmpty()) {
            warnings.accept("второй фактор модерации выключен: не задан " + KEY);
            return Optional.empty();
        }
        byte[] key;
        try {
            key = Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            key = null;
        }
        if (key == null || key.length != KEY_BYTES) {
            warnings.accept("второй фактор модерации выключен: " + KEY
                    + " должен быть Base64 от " + KEY_BYTES + " байт (openssl rand -base64 32)");
            return Optional.empty();
        }
        return Optional.of(new SecretCipher(key));
    }

    /** Base64 от {@code nonce || шифртекст с тегом}. */
    public String encrypt(byte[] secret, String aad) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, aad).doFinal(secret);
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array());
    }

    /**
     * @throws GeneralSecurityException другой ключ, другой {@code aad} или повреждённый текст
     */
    public byte[] decrypt(String text, String aad) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("секрет повреждён: не Base64", e);
        }
        // Anything shorter than nonce plus tag cannot be a sealed secret.
        if (data.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("секрет повреждён: слишком короткий");
        }
        byte[] nonce = Arrays.copyOf(data, NONCE_BYTES);
        return cipher(Cipher.DECRYPT_MODE, nonce, aad).doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
    }

    private Cipher cipher(int mode, byte[] nonce, String aad) throws GeneralSecurityException {
        // A new Cipher per call: instances are not thread-safe, and GCM refuses to encrypt twice
        // with one nonce.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
