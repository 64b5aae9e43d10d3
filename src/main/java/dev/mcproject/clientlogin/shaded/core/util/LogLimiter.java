package dev.mcproject.clientlogin.shaded.core.util;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Троттлинг лога: разрешает запись раз в {@code interval} на ключ, остальное
 * считает подавленным. Число отслеживаемых ключей ограничено {@code maxKeys}.
 *
 * <p>Не потокобезопасен.
 */
public final class LogLimiter {

    private static final class Slot {
        Instant last;
        int suppressed;
    }

    private final Clock clock;
    private final Duration interval;
    private final int maxKeys;
    private final Map<Object, Slot> slots = new LinkedHashMap<>();
    private int lastSuppressed;

    public LogLimiter(Clock clock, Duration interval) {
        this(clock, interval, 4096);
    }

    public LogLimiter(Clock clock, Duration interval, int maxKeys) {
        this.clock = clock;
        this.interval = interval;
        this.maxKeys = maxKeys;
    }

    /** {@code true} — событие можно записать (с числом подавленных после прошлого), иначе подавить. */
    public boolean tryAcquire(Object key) {
        Instant now = clock.now();
        Slot slot = slots.get(key);
        // A call exactly at last plus interval is allowed. With a 60 s interval, calls at 0 s, 10
        // s and 20 s give true, false, false, and a call at 60 s gives true with lastSuppressed()
        // equal to 2.
        if (slot != null && now.isBefore(slot.last.plus(interval))) {
            slot.suppressed++;
            return false;
        }
        // Eviction runs only when a new key arrives, never for a key already tracked.
        if (slot == null) {
            evictIfFull(now);
            slot = new Slot();
            slots.put(key, slot);
        }
        // This is shared by all keys: it holds the count for whichever key last got true, so read
        // it right after that call.
        lastSuppressed = slot.suppressed;
        slot.suppressed = 0;
        slot.last = now;
        return true;
    }

    /** Сколько событий подавлено за этим ключом с момента предыдущей записи. */
    public int lastSuppressed() {
        return lastSuppressed;
    }

    /** Число отслеживаемых ключей. */
    public int size() {
        return slots.size();
    }

    /** При заполнении убирает истёкшие ключи, затем самые ранние по порядку добавления. */
    private void evictIfFull(Instant now) {
        if (slots.size() < maxKeys) {
            return;
        }
        // First pass: drop every slot whose interval has fully run out; such keys would be allowed
        // anyway.
        Iterator<Slot> it = slots.values().iterator();
        while (it.hasNext()) {
            if (!now.isBefore(it.next().last.plus(interval))) {
                it.remove();
            }
        }
        // Second pass: LinkedHashMap iterates in insertion order, so the earliest-added keys go
        // until one place is free. An evicted key loses its suppressed count.
        Iterator<Slot> oldest = slots.values().iterator();
        while (slots.size() >= maxKeys && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }
}
