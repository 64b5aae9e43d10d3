package dev.mcproject.clientlogin.shaded.core.modlist;

/** Белый список модов повреждён или не соответствует схеме. */
public final class InvalidWhitelistException extends Exception {

    /**
     * Checked exception, so every caller of parse or read must handle a bad whitelist explicitly.
     */
    private static final long serialVersionUID = 1L;

    public InvalidWhitelistException(String message) {
        super(message);
    }

    public InvalidWhitelistException(String message, Throwable cause) {
        super(message, cause);
    }
}
