/*
 * Holds one immutable entry of subscription history: its time, its author, an action string and an
 * optional tier. The constructor accepts any action string. The constants name the values other
 * code matches on; for example, Subscription.endProcessed looks for expire and remove.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Запись истории подписки: кто, когда, какое действие. */
public final class HistoryEntry {
    /**
     * Action values. Nothing here limits action to these constants.
     */
    public static final String GIVE = "give";
    public static final String EXTEND = "extend";
    public static final String UPGRADE = "upgrade";
    public static final String REMOVE = "remove";
    public static final String EXPIRE = "expire";
    public static final String GRACE = "grace";
    public static final String KEEP = "keep";
    public static final String LAPSE = "lapse";
    /** Сезонная запись. */
    public static final String SEASON = "season";
    /** Запись от сайта. */
    public static final String SITE = "site";
    /** Системная служебная запись. */
    public static final String SYSTEM = "system";
    /** Автор записей, сделанных сайтом. */
    public static final String SITE_AUTHOR = "site";
    private final Instant at;
    private final String by;
    private final String action;
    /**
     * Null when no tier applies; exposed only through the Optional accessor.
     */
    private final SubscriptionTier tier;

    /** Запись действия без тира. */
    public HistoryEntry(Instant at, String by, String action) {
        this(at, by, action, null);
    }

    /**
     * at, by and action must be non-null; a null one throws NullPointerException naming the field.
     * tier may be null.
     */
    public HistoryEntry(Instant at, String by, String action, SubscriptionTier tier) {
        this.at = Objects.requireNonNull(at, "at");
        this.by = Objects.requireNonNull(by, "by");
        this.action = Objects.requireNonNull(action, "action");
        this.tier = tier;
    }

    public Instant at() {
        return at;
    }

    public String by() {
        return by;
    }

    public String action() {
        return action;
    }

    /** Тир, в контексте которого записано (пусто там, где тир не участвует). */
    public java.util.Optional<SubscriptionTier> tier() {
        return java.util.Optional.ofNullable(tier);
    }

    @Override
    public String toString() {
        // The tier part is left out when tier is null; for example, give with no tier by site
        // prints "give by site at " followed by the instant.
        return action + (tier == null ? "" : " " + tier.id()) + " by " + by + " at " + at;
    }
}
