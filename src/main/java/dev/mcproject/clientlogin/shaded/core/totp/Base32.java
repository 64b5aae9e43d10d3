package dev.mcproject.clientlogin.shaded.core.totp;

/**
 * Base32 RFC 4648 (алфавит {@code A-Z2-7}) — так секрет читают приложения-аутентификаторы.
 */
public final class Base32 {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    private Base32() {
    }

    /**
     * Кодирует без дополнения {@code =}: в {@code otpauth://} оно не нужно и не экранируется.
     */
    public static String encode(byte[] data) {
        StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                out.append(ALPHABET[(buffer >>> bits) & 0x1F]);
            }
        }
        // The last 1..4 bits are padded with zero bits on the right to a full character.
        if (bits > 0) {
            out.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
        }
        return out.toString();
    }
}
