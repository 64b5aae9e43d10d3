package dev.mcproject.clientlogin.shaded.core.subscription;

import java.time.Duration;
import java.time.Instant;

/**
 * Доплата за апгрейд Plus - Pro с зачётом оставшихся дней Plus.
 *
 * <p>Цены заданы за {@link #PRICE_DAYS} дней. Формула (с округлением вверх):</p>
 *
 * <pre>surcharge = max(0, PRO*days - PLUS*creditDays) / PRICE_DAYS</pre>
 *
 * <p>Если Plus-кредита хватает на весь покупаемый Pro - доплата 0.</p>
 */
public final class UpgradePrice {

    /**
     * Число дней, за которое указаны цены.
     */
    public static final int PRICE_DAYS = 30;

    private final int plusPrice;
    private final int proPrice;

    public UpgradePrice(int plusPrice, int proPrice) {
        this.plusPrice = plusPrice;
        this.proPrice = proPrice;
    }

    /** Покупка Pro включена, если задана цена Pro (>0). */
    public boolean enabled() {
        // A zero Plus price still leaves Pro enabled; it only makes the Plus credit worth nothing.
        return proPrice > 0;
    }

    /**
     * Оставшиеся целые дни плюсового периода на момент {@code now}.
     * Ноль, если плюс уже истёк.
     */
    public static long creditDays(Instant expiresAt, Instant now) {
        // toDays truncates, so 2 days 23 hours gives 2. A Plus that expires at or before now gives
        // 0.
        return now.isBefore(expiresAt) ? Duration.between(now, expiresAt).toDays() : 0;
    }

    /**
     * Доплата при апгрейде для {@code creditDays} дней плюсового остатка
     * и {@code days} дней покупаемого PRO. При {@code creditDays == 0} это
     * чистая цена за {@code days} дней PRO.
     */
    public long surcharge(long creditDays, long days) {
        // Casting to long keeps price * days from overflowing int.
        long numerator = (long) proPrice * days - (long) plusPrice * creditDays;
        if (numerator <= 0) {
            return 0;
        }
        // This is ceiling division. For example Pro 100, 7 days and no credit gives 700 / 30 =
        // 23.3, so the result is 24.
        return (numerator + PRICE_DAYS - 1) / PRICE_DAYS;
    }
}
