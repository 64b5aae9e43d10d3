/*
 * Tests homes. HomeName normalizes names, and HomeBook stores each player's homes under a limit
 * passed on each call, notifying listeners on every change. HomeRules checks a place against an
 * optional ClaimRegistry before setting a home or teleporting to it. PendingTeleports holds one
 * warm-up per player, which later checks turn into WAITING, READY, MOVED or NONE. The first test
 * runs these in the order the server uses: normalize, check, set, check the target, then start and
 * poll the warm-up.
 */
package dev.mcproject.clientlogin.shaded.core.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcproject.clientlogin.shaded.core.claims.Area;
import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimKind;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimRegistry;
import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;
import dev.mcproject.clientlogin.shaded.core.homes.HomeRules.Verdict;
import dev.mcproject.clientlogin.shaded.core.homes.PendingTeleports.Check;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HomesTest {

    private static final Instant T = Instant.parse("2024-01-01T00:00:00Z");
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    /** /sethome, /home with warm-up and the claim check, as the server glue runs them. */
    @Test
    void setHomeThenTeleportAfterWarmup() {
        HomeBook book = new HomeBook();
        AtomicInteger changes = new AtomicInteger();
        book.addListener(changes::incrementAndGet);
        Optional<ClaimRegistry> claims = Optional.of(new ClaimRegistry());
        // Place takes a dimension number and coordinates, and blockX and blockZ give the block the
        // point lies in.
        Place here = new Place(0, -0.5, 64, 10.25);

        // Normalizing lowercases the name and keeps the underscore and digit.
        String name = HomeName.normalize("Дача_1").orElseThrow();
        assertEquals(Verdict.OK, HomeRules.canSetHome(claims, alice, here.dim(), here.blockX(), here.blockZ()).verdict());
        // The last argument is the most homes alice may have, and this is her first.
        assertEquals(HomeBook.SetResult.CREATED, book.set(alice, "Alice", name, here, T, 2));
        // With a single home, that home is the default even though it is not named
        // HomeName.DEFAULT.
        Home home = book.defaultFor(alice).orElseThrow();
        assertEquals("дача_1", home.name());
        assertEquals(Verdict.OK, HomeRules.canTeleportTo(claims, alice, home, true).verdict());

        PendingTeleports pending = new PendingTeleports();
        Place standing = new Place(0, 100.5, 70, -3);
        pending.start(alice, TeleportTarget.home(home.name()), standing, T, Duration.ofSeconds(3));
        // Moved 0.4, 0.4 and 0.5 blocks on the three axes, within the tolerance, with 2 of 3
        // seconds passed.
        assertEquals(Check.WAITING, pending.check(alice, new Place(0, 100.9, 70.4, -3.5), T.plusSeconds(2)));
        assertEquals(TeleportTarget.home("дача_1"), pending.get(alice).orElseThrow().target());
        // At exactly the warm-up length the teleport is READY, and READY removes it, so the next
        // check finds nothing.
        assertEquals(Check.READY, pending.check(alice, standing, T.plusSeconds(3)));
        assertEquals(Check.NONE, pending.check(alice, standing, T.plusSeconds(4)));
        // Only book.set changed the book; rule checks and warm-ups never touch it.
        assertEquals(1, changes.get());
    }

    @Test
    void bookKeepsTheLimitForNewNamesAndPicksTheDefault() {
        HomeBook book = new HomeBook();
        AtomicInteger changes = new AtomicInteger();
        book.addListener(changes::incrementAndGet);
        Place p = new Place(0, 0, 64, 0);
        assertEquals(HomeBook.SetResult.CREATED, book.set(alice, "Alice", "base", p, T, 2));
        assertEquals(HomeBook.SetResult.CREATED, book.set(alice, "Alice", "a", p, T, 2));
        // A third new name exceeds the limit of 2, but setting an existing name again only moves
        // that home.
        assertEquals(HomeBook.SetResult.LIMIT, book.set(alice, "Alice", "c", p, T, 2));
        assertEquals(HomeBook.SetResult.MOVED, book.set(alice, "Alice", "base", new Place(-1, 5, 5, 5), T, 2));
        // list returns homes sorted by name, not in insertion order.
        assertEquals(List.of("a", "base"), book.list(alice).stream().map(Home::name).toList());
        assertEquals(-1, book.get(alice, "base").orElseThrow().place().dim());
        // Two homes, none called "home": no default until one is.
        assertEquals(Optional.empty(), book.defaultFor(alice));
        // Raising the limit to 3 lets the default name in, and from then on that home is the
        // default.
        assertEquals(HomeBook.SetResult.CREATED, book.set(alice, "Alice", HomeName.DEFAULT, p, T, 3));
        assertEquals(HomeName.DEFAULT, book.defaultFor(alice).orElseThrow().name());
        assertTrue(book.delete(alice, "a"));
        assertFalse(book.delete(alice, "a"));
        assertEquals(0, book.count(bob));
        assertEquals(List.of(), book.list(bob));
        // Five changes in all: three creations, one move and one deletion; the refused set and the
        // second delete do not count.
        assertEquals(5, changes.get());

        // Spaces and names longer than MAX_LENGTH are refused, and Ё is lowercased to ё.
        assertEquals(Optional.empty(), HomeName.normalize("two words"));
        assertEquals(Optional.empty(), HomeName.normalize("x".repeat(HomeName.MAX_LENGTH + 1)));
        assertEquals(Optional.of("ёлка"), HomeName.normalize("Ёлка"));
    }

    @Test
    void homesInForeignClaimsAreBlockedByTheBlockTheyStandIn() {
        ClaimRegistry registry = new ClaimRegistry();
        Claim bobs = registry.create(ClaimKind.PLAYER, Area.of(DimensionKey.OVERWORLD, -10, -10, -1, -1), bob, Set.of(), T);
        // A nether spawn zone at the same coordinates shows below that a spawn zone does not block
        // setting a home.
        registry.create(ClaimKind.SPAWN, Area.of(DimensionKey.THE_NETHER, -10, -10, -1, -1), null, Set.of(), T);
        Optional<ClaimRegistry> claims = Optional.of(registry);

        // x = -0.5 is block -1 (inside bob's claim), x = 0.0 is block 0 (outside).
        Home inside = new Home(alice, "Alice", "h", new Place(0, -0.5, 64, -0.01), T);
        Home outside = new Home(alice, "Alice", "h", new Place(0, 0.0, 64, -0.01), T);
        // A home in a foreign claim is refused, and the decision names the claim.
        HomeRules.Decision blocked = HomeRules.canTeleportTo(claims, alice, inside, true);
        assertEquals(Verdict.FOREIGN_CLAIM, blocked.verdict());
        assertEquals(Optional.of(bobs), blocked.claim());
        assertTrue(HomeRules.canTeleportTo(claims, alice, outside, true).allowed());
        // The owner passes, and so does alice once she is added as a member.
        assertTrue(HomeRules.canTeleportTo(claims, bob, inside, true).allowed());
        registry.addMember(bobs.id(), alice);
        assertTrue(HomeRules.canTeleportTo(claims, alice, inside, true).allowed());

        // Dimension numbers pick the claims: 0 finds bob's overworld claim, while -1 finds only
        // the spawn zone, which does not block a home.
        assertEquals(Verdict.FOREIGN_CLAIM, HomeRules.canSetHome(claims, UUID.randomUUID(), 0, -10, -10).verdict());
        assertEquals(Verdict.OK, HomeRules.canSetHome(claims, UUID.randomUUID(), -1, -10, -10).verdict());
        // Dimension 7 is refused outright with DIM_NOT_ALLOWED.
        assertEquals(Verdict.DIM_NOT_ALLOWED, HomeRules.canSetHome(claims, alice, 7, 0, 0).verdict());
        // With the last argument false the verdict is NO_DIM, and with no registry it is
        // CLAIMS_UNAVAILABLE.
        assertEquals(Verdict.NO_DIM, HomeRules.canTeleportTo(claims, alice, outside, false).verdict());
        assertEquals(Verdict.CLAIMS_UNAVAILABLE, HomeRules.canTeleportTo(Optional.empty(), alice, outside, true).verdict());
    }

    @Test
    void warmupCancelsOnMovingMoreThanHalfABlockOrChangingDimension() {
        PendingTeleports pending = new PendingTeleports();
        Place start = new Place(0, 0, 64, 0);
        Duration warmup = Duration.ofSeconds(3);
        pending.start(alice, TeleportTarget.spawn(), start, T, warmup);
        // Exactly 0.5 blocks on every axis still counts as standing still.
        assertEquals(Check.WAITING, pending.check(alice, new Place(0, 0.5, 63.5, -0.5), T));
        // Rising 0.51 blocks cancels even though the warm-up has run out, so movement is checked
        // first, and the cancelled teleport is then gone.
        assertEquals(Check.MOVED, pending.check(alice, new Place(0, 0, 64.51, 0), T.plusSeconds(3)));
        assertEquals(Check.NONE, pending.check(alice, start, T.plusSeconds(3)));

        pending.start(alice, TeleportTarget.spawn(), start, T, warmup);
        // Changing dimension cancels regardless of distance.
        assertEquals(Check.MOVED, pending.check(alice, new Place(-1, 0, 64, 0), T));

        pending.start(alice, TeleportTarget.spawn(), start, T, warmup);
        // Starting again replaces the pending teleport and returns the old one. The new warm-up
        // runs from T+1, so it is still waiting at T+3 and ready at T+4.
        Optional<PendingTeleports.Pending> replaced =
                pending.start(alice, TeleportTarget.home("base"), start, T.plusSeconds(1), warmup);
        assertEquals(TeleportTarget.spawn(), replaced.orElseThrow().target());
        assertEquals(Check.WAITING, pending.check(alice, start, T.plusSeconds(3)));
        assertEquals(Check.READY, pending.check(alice, start, T.plusSeconds(4)));
    }
}
