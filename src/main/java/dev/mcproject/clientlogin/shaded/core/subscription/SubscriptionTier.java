package dev.mcproject.clientlogin.shaded.core.subscription;

import java.util.Locale;
import java.util.Optional;

/**
 * Уровень платной подписки.
 *
 * <p><b>PLUS</b> - внутренний уровень доступа {@link AccessLevel#PLUS}.</p>
 *
 * <p><b>PRO</b> - внутренний уровень доступа {@link AccessLevel#PRO}.</p>
 */
public enum SubscriptionTier {

    /**
     * The id is the value stored in subscription files. Renaming it makes existing records fail to
     * load.
     */
    PLUS("plus", "Plus"),
    PRO("pro", "Pro");

    private final String id;
    private final String title;

    SubscriptionTier(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /** Внутренний уровень доступа, источником которого является эта подписка. */
    public AccessLevel level() {
        // Every tier other than PRO maps to PLUS.
        return this == PRO ? AccessLevel.PRO : AccessLevel.PLUS;
    }

    /** Разбирает id уровня подписки ("plus"/"pro"), без учёта регистра. */
    public static Optional<SubscriptionTier> parse(String value) {
        // Locale.ROOT keeps case folding independent of the server locale. A null value throws
        // NullPointerException.
        String wanted = value.toLowerCase(Locale.ROOT);
        for (SubscriptionTier tier : values()) {
            if (tier.id.equals(wanted)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }
}
