/*
 * Decides which of an owner's claims go when grace ends, and removes them. claimsToRemove only
 * computes ids from the given claims and chosen ids; enforce gets the registry from the supplier
 * on each call, deletes those ids, logs each deletion and hands each deleted claim to every hook.
 * Hooks sit in a copy-on-write list, so adding one while enforce runs does not disturb the loop.
 * reminder formats the message with the deadline and keepCount.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimRegistry;
import dev.mcproject.clientlogin.shaded.core.util.Messages;
import dev.mcproject.clientlogin.shaded.core.util.TimeFormat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Соблюдение конца грейса: приваты сверх {@code keepCount} снимаются;
 * сохраняются выбранные, затем самые старые.
 */
public final class GraceService {
    private static final Logger LOGGER = LogManager.getLogger("ServerGuard");

    /**
     * Read on every enforce call; a null registry makes enforce remove nothing.
     */
    private final Supplier<ClaimRegistry> claims;
    private final int keepCount;
    private final List<GraceRemovalHook> hooks = new CopyOnWriteArrayList<>();

    public GraceService(Supplier<ClaimRegistry> claims, int keepCount) {
        this.claims = claims;
        this.keepCount = keepCount;
    }

    public int keepCount() {
        return keepCount;
    }

    /** Хук получает каждый снятый приват. */
    public void addRemovalHook(GraceRemovalHook hook) {
        hooks.add(hook);
    }

    /**
     * Чистая функция: id приватов к снятию. Сначала сохраняются выбранные id из
     * {@code owned}, затем самые старые по {@link ClaimRegistry#OLDEST_FIRST},
     * пока не набрано {@code keepCount}; остальные возвращаются в том же порядке.
     */
    public List<Integer> claimsToRemove(Collection<Claim> owned, Collection<Integer> chosen) {
        // Sorting a copy leaves the caller's collection untouched, and both the kept and the
        // removed ids follow oldest-first order.
        List<Claim> ordered = new ArrayList<>(owned);
        ordered.sort(ClaimRegistry.OLDEST_FIRST);
        Set<Integer> keep = new LinkedHashSet<>();
        // Chosen ids are taken in the caller's order and duplicates collapse in the set. Ids the
        // owner does not hold match no claim and are skipped, and choices beyond keepCount are
        // ignored.
        for (Integer id : chosen) {
            if (keep.size() >= keepCount) {
                break;
            }
            for (Claim claim : ordered) {
                if (claim.id() == id) {
                    keep.add(id);
                }
            }
        }
        // Any free slots are filled with the oldest claims. Example: with keepCount 2,
        // oldest-first ids 3, 5, 9 and chosen [9], keep becomes {9, 3} and the result is [5]. With
        // keepCount 0 or less, every claim is returned.
        for (Claim claim : ordered) {
            if (keep.size() >= keepCount) {
                break;
            }
            keep.add(claim.id());
        }
        List<Integer> remove = new ArrayList<>();
        for (Claim claim : ordered) {
            if (!keep.contains(claim.id())) {
                remove.add(claim.id());
            }
        }
        return remove;
    }

    /**
     * Снимает лишние приваты владельца и вызывает хуки.
     * Возвращает реально снятые приваты.
     */
    public List<Claim> enforce(UUID owner, Collection<Integer> chosen) {
        ClaimRegistry registry = claims.get();
        if (registry == null) {
            return Collections.emptyList();
        }
        List<Claim> removed = new ArrayList<>();
        // An id whose delete yields an empty Optional is neither returned nor passed to hooks.
        for (int id : claimsToRemove(registry.ownedBy(owner), chosen)) {
            registry.delete(id).ifPresent(victim -> {
                removed.add(victim);
                LOGGER.info("Льготный период {} закончился: снят приват #{} ({})",
                    owner, victim.id(), victim.area());
                for (GraceRemovalHook hook : hooks) {
                    // A failing hook is logged and skipped; later hooks and deletions still run
                    // and the claim stays deleted.
                    try {
                        hook.onClaimRemoved(owner, victim);
                    } catch (RuntimeException e) {
                        LOGGER.error("Ошибка обработчика снятия привата #{}", victim.id(), e);
                    }
                }
            });
        }
        return removed;
    }

    /** Напоминание перед концом грейса ({@code subscription.grace.reminder}). */
    public String reminder(Instant deadline) {
        return Messages.ru().get("subscription.grace.reminder",
            TimeFormat.dateTime(deadline), keepCount);
    }
}
