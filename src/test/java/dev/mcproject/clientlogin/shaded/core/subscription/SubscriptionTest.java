/*
 * Checks subscriptions from expiry through grace to lapse, and their persistence with grace
 * deadline, kept claims and history. The grace service removes an owner's claims beyond a keep
 * count: chosen claims are kept first, then the oldest, and removal hooks are notified even if one
 * of them throws. It also checks that the store rejects a whole file over any bad record, that
 * trials open only after a successful load and once per player, and the upgrade surcharge and
 * credit-day arithmetic.
 */
package dev.mcproject.clientlogin.shaded.core.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcproject.clientlogin.shaded.core.claims.Area;
import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimKind;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimRegistry;
import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubscriptionTest {

    private static final Instant T0 = Instant.parse("2024-05-01T09:00:00Z");
    private static final UUID OWNER = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID OTHER = UUID.fromString("00000000-0000-0000-0000-000000000002");

    /**
     * Mutable so the trial service's clock lambda sees changes made during the test.
     */
    private Instant now = T0;

    @Test
    void lapsedSubscriptionLosesClaimsAtEndOfGrace(@TempDir Path dir) throws IOException {
        Subscription sub = new Subscription(OWNER, "Steve", SubscriptionTier.PLUS, T0, T0.plus(Duration.ofDays(30)));
        Instant deadline = sub.expiresAt().plus(Duration.ofDays(7));
        sub.setGraceDeadline(deadline);
        sub.addHistory(new HistoryEntry(T0, "admin", HistoryEntry.GIVE, SubscriptionTier.PLUS));
        sub.addHistory(new HistoryEntry(sub.expiresAt(), HistoryEntry.SYSTEM, HistoryEntry.EXPIRE));
        // ACTIVE up to the last second before expiresAt, GRACE from expiresAt itself, LAPSED from
        // the grace deadline.
        assertEquals(SubscriptionState.ACTIVE, sub.stateAt(sub.expiresAt().minusSeconds(1)));
        assertEquals(SubscriptionState.GRACE, sub.stateAt(sub.expiresAt()));
        assertEquals(SubscriptionState.LAPSED, sub.stateAt(deadline));
        // True because an EXPIRE entry at the current expiresAt was recorded.
        assertTrue(sub.endProcessed());

        ClaimRegistry registry = new ClaimRegistry();
        Claim oldest = claim(registry, OWNER, 0, T0);
        Claim middle = claim(registry, OWNER, 100, T0.plusSeconds(60));
        Claim newest = claim(registry, OWNER, 200, T0.plusSeconds(120));
        Claim foreign = claim(registry, OTHER, 300, T0);
        // newest is kept explicitly; the other free slot goes to the oldest claim.
        sub.setKeepClaims(List.of(newest.id()));

        SubscriptionStore store = new SubscriptionStore(dir.resolve("subscriptions.json"));
        store.save(List.of(sub));
        Subscription loaded = store.load().iterator().next();
        assertEquals("Steve", loaded.nick());
        assertEquals(SubscriptionTier.PLUS, loaded.tier());
        assertEquals(Optional.of(deadline), loaded.graceDeadline());
        assertEquals(Optional.of(List.of(newest.id())), loaded.keepClaims());
        // Entries render as action, then tier if any, then "by" actor and "at" time; the SYSTEM
        // actor prints as "system".
        assertEquals(List.of("give plus by admin at " + T0, "expire by system at " + sub.expiresAt()),
                loaded.history().stream().map(HistoryEntry::toString).toList());

        // Keep count 2. The deadline is T0 plus 37 days at 09:00 UTC, shown as 12:00, three hours
        // later, and the text states that 2 claims will remain.
        GraceService grace = new GraceService(() -> registry, 2);
        assertEquals("Подписка закончилась. Продлите её до 07.06.2024 12:00 МСК - иначе останется приватов: 2,"
                + " остальные будут сняты", grace.reminder(deadline));
        List<Claim> hooked = new ArrayList<>();
        // The first hook throws, yet the second still receives the removal, so one failing hook
        // does not stop the others.
        grace.addRemovalHook((owner, removed) -> {
            throw new IllegalStateException("broken hook");
        });
        grace.addRemovalHook((owner, removed) -> hooked.add(removed));
        // Keeping newest and then the oldest leaves middle as the only claim removed; the other
        // owner's claim is not touched.
        List<Claim> removed = grace.enforce(OWNER, loaded.keepClaims().get());
        assertEquals(List.of(middle), removed);
        assertEquals(removed, hooked);
        assertEquals(List.of(oldest, newest), registry.ownedBy(OWNER));
        assertTrue(registry.get(foreign.id()).isPresent());
        // Two claims remain, which is within the keep count, so a second run removes nothing.
        assertTrue(grace.enforce(OWNER, List.of()).isEmpty(), "nothing beyond keepCount is left");
    }

    @Test
    void claimsToRemoveKeepsChosenThenOldest() {
        ClaimRegistry registry = new ClaimRegistry();
        // Creation order differs from x order: b is oldest, then a, then c.
        Claim a = claim(registry, OWNER, 0, T0.plusSeconds(10));
        Claim b = claim(registry, OWNER, 100, T0);
        Claim c = claim(registry, OWNER, 200, T0.plusSeconds(20));
        List<Claim> owned = List.of(a, b, c);
        GraceService two = new GraceService(() -> registry, 2);
        // The unknown id 99 and the duplicate c are ignored; c is kept, the free slot goes to the
        // oldest, b, and a is removed.
        assertEquals(List.of(a.id()), two.claimsToRemove(owned, List.of(99, c.id(), c.id())));
        // With nothing chosen, the two oldest, b and a, are kept and c is removed.
        assertEquals(List.of(c.id()), two.claimsToRemove(owned, List.of()));
        // With keep count 0 even the chosen claim goes, and removals are listed oldest first.
        assertEquals(List.of(b.id(), a.id(), c.id()),
                new GraceService(() -> registry, 0).claimsToRemove(owned, List.of(a.id())));
        // A registry supplier returning null makes enforce return an empty list, and the real
        // registry still holds all 3 claims.
        assertTrue(new GraceService(() -> null, 0).enforce(OWNER, List.of()).isEmpty());
        assertEquals(3, registry.ownedBy(OWNER).size());
    }

    @Test
    void storeRefusesBrokenFileWholeAndKeepsAbsentFields(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("subs.json");
        SubscriptionStore store = new SubscriptionStore(file);
        // The %s slot appends extra fields to an otherwise valid record.
        String record = "{\"uuid\":\"" + OWNER + "\",\"nick\":\"Steve\",\"startedAt\":\"2024-05-01T09:00:00Z\","
                + "\"expiresAt\":\"2024-05-31T09:00:00Z\"%s}";
        // Without a tier the record loads as PRO; an empty keepClaims array loads as a present
        // empty list, and a missing graceDeadline as empty.
        write(file, "{\"schemaVersion\":1,\"subscriptions\":[" + String.format(record, ",\"keepClaims\":[]") + "]}");
        Subscription loaded = store.load().iterator().next();
        assertEquals(SubscriptionTier.PRO, loaded.tier());
        assertEquals(Optional.of(List.of()), loaded.keepClaims());
        assertTrue(loaded.graceDeadline().isEmpty());

        // Missing subscriptions array, unknown tier, numeric nick, non-numeric keepClaims, and a
        // non-object item each reject the whole file.
        String[] broken = {
            "{\"schemaVersion\":1}",
            "{\"schemaVersion\":1,\"subscriptions\":[" + String.format(record, ",\"tier\":\"gold\"") + "]}",
            "{\"schemaVersion\":1,\"subscriptions\":[" + String.format(record, "").replace("\"Steve\"", "5") + "]}",
            "{\"schemaVersion\":1,\"subscriptions\":[" + String.format(record, ",\"keepClaims\":[\"x\"]") + "]}",
            "{\"schemaVersion\":1,\"subscriptions\":[" + String.format(record, "") + ",7]}",
        };
        for (String text : broken) {
            write(file, text);
            assertThrows(IOException.class, store::load, text);
        }

        // An expire recorded before the current end does not mark this end processed.
        loaded.addHistory(new HistoryEntry(loaded.expiresAt(), "system", HistoryEntry.EXPIRE));
        // After the extension, the EXPIRE entry lies before the new end.
        loaded.setExpiresAt(loaded.expiresAt().plus(Duration.ofDays(30)));
        assertFalse(loaded.endProcessed());
    }

    @Test
    void trialOncePerPlayerAndOnlyWhenLoaded(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("trials.json");
        // Trials last 3 days, and begin() is refused until load() has succeeded.
        TrialService trials = new TrialService(new TrialStore(file), () -> now, Duration.ofDays(3));
        assertFalse(trials.begin(OWNER, "Steve"), "refused before load");
        trials.load();
        // now is 700 ms past T0, yet endsAt comes out exactly T0 plus 3 days, so the start is kept
        // in whole seconds.
        now = T0.plusMillis(700);
        assertTrue(trials.begin(OWNER, "Steve"));
        // The same UUID is refused a second trial even under a different nick.
        assertFalse(trials.begin(OWNER, "Steve2"));
        Instant end = T0.plus(Duration.ofDays(3));
        assertEquals(Optional.of(end), trials.endsAt(OWNER));
        assertTrue(trials.activeAt(OWNER, end.minusSeconds(1)));
        // The end instant itself is already outside the trial.
        assertFalse(trials.activeAt(OWNER, end));
        assertFalse(trials.activeAt(OTHER, T0));

        TrialService reloaded = new TrialService(new TrialStore(file), () -> now, Duration.ofDays(3));
        reloaded.load();
        // Nick lookup ignores case.
        assertEquals(OWNER, reloaded.findByNick("STEVE").orElseThrow().uuid());
        // The trial recorded before the reload still blocks a new one for the same UUID.
        assertFalse(reloaded.begin(OWNER, "Steve"), "an expired trial does not start again");

        // An invalid UUID makes load throw, which leaves the service not ready, so every begin()
        // is refused.
        write(file, "{\"schemaVersion\":1,\"trials\":[{\"uuid\":\"nope\",\"nick\":\"x\",\"startedAt\":\"2024-05-01T09:00:00Z\"}]}");
        assertThrows(IOException.class, reloaded::load);
        assertFalse(reloaded.ready());
        assertFalse(reloaded.begin(OTHER, "Alex"), "a broken file leaves trials closed");
        // A file without a "trials" array is also rejected.
        write(file, "{\"schemaVersion\":1,\"list\":[]}");
        assertThrows(IOException.class, reloaded::load);
    }

    @Test
    void upgradeSurchargeCreditsRemainingPlusDays() {
        UpgradePrice price = new UpgradePrice(50, 100);
        assertTrue(price.enabled());
        assertFalse(new UpgradePrice(50, 0).enabled());
        // The expected values match rounding up 7 days at 100 per 30 days (23.33 to 24), and 30
        // days minus 10 credited days at 50 per 30 days (83.33 to 84). Sixty credited days offset
        // the full 100, which gives 0.
        assertEquals(24, price.surcharge(0, 7));
        assertEquals(84, price.surcharge(10, 30));
        assertEquals(0, price.surcharge(60, 30));
        // 71 hours left counts as 2 whole days; no time left, or an end already past, counts as 0.
        assertEquals(2, UpgradePrice.creditDays(T0.plus(Duration.ofHours(71)), T0));
        assertEquals(0, UpgradePrice.creditDays(T0, T0));
        assertEquals(0, UpgradePrice.creditDays(T0, T0.plusSeconds(1)));
    }

    private static Claim claim(ClaimRegistry registry, UUID owner, int x, Instant at) {
        // Each claim is a 16 by 16 square starting at x, so the offsets of 100 used here keep the
        // areas apart.
        return registry.create(ClaimKind.PLAYER, Area.of(DimensionKey.OVERWORLD, x, 0, x + 15, 15),
                owner, List.of(), at);
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
