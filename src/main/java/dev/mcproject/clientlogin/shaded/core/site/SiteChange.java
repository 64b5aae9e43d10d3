package dev.mcproject.clientlogin.shaded.core.site;

/** Результат записи: запись как её вернул сайт + действие по ней. */
public final class SiteChange {

    /** Действие сайта: выдача. */
    public static final String GIVE = "give";
    /** Действие сайта: продление. */
    public static final String EXTEND = "extend";
    /** Действие сайта: повышение тира. */
    public static final String UPGRADE = "upgrade";
    /** Действие сайта: снятие. */
    public static final String REMOVE = "remove";

    private final SiteRecord record;
    /**
     * Stored as the site sent it. It is not checked against the constants above, so other values
     * can appear.
     */
    private final String action;
    /**
     * SiteClient sets -1 when creditDays is absent or JSON null.
     */
    private final long creditDays;

    public SiteChange(SiteRecord record, String action, long creditDays) {
        this.record = record;
        this.action = action;
        this.creditDays = creditDays;
    }

    public SiteRecord record() {
        return record;
    }

    /** Действие, которое вернул сайт. */
    public String action() {
        return action;
    }

    /** Зачтённые дни; {@code -1}, если сайт их не прислал. */
    public long creditDays() {
        return creditDays;
    }
}
