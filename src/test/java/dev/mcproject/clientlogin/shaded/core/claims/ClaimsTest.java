/*
 * Tests the land-claim core. Selections turn two corners into an Area. ClaimRules checks a
 * proposed area for size, dimension, per-level count limit and gap to other owners' claims.
 * ClaimRegistry creates, restores, indexes and deletes claims and notifies listeners, while
 * ClaimAccessPolicy and MobProtectionRule decide per block whether a player may act. SpawnZone
 * moves the spawn claim within one dimension, and each test starts from a fresh registry whose
 * first id is 1.
 */
package dev.mcproject.clientlogin.shaded.core.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcproject.clientlogin.shaded.core.claims.ClaimAccessPolicy.Action;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimAccessPolicy.Reason;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimRules.Outcome;
import dev.mcproject.clientlogin.shaded.core.subscription.AccessLevel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClaimsTest {

    private static final DimensionKey OW = DimensionKey.OVERWORLD;
    private static final DimensionKey NETHER = DimensionKey.THE_NETHER;
    private static final Instant T = Instant.parse("2024-01-01T00:00:00Z");
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID carol = UUID.randomUUID();
    private final ClaimRegistry registry = new ClaimRegistry();
    /**
     * As the tests use them: sides up to 100 blocks, overworld and nether only, at most 2 claims
     * at PLUS, and a gap of 10 blocks to foreign claims; PRO passes with two claims already held.
     */
    private final ClaimRules rules = new ClaimRules(100, List.of(OW, NETHER), 2, 5, 10);
    private final ClaimAccessPolicy policy = new ClaimAccessPolicy();

    /**
     * Creates a player claim with no members at the fixed time, without consulting the rules.
     */
    private Claim claim(UUID owner, Area area) {
        return registry.create(ClaimKind.PLAYER, area, owner, Collections.emptySet(), T);
    }

    /** A server claims a selection, shares it, protects it, then deletes it. */
    @Test
    void claimLifecycleAsTheServerDrivesIt() {
        List<String> events = new ArrayList<>();
        registry.addListener(new ClaimListener() {
            @Override public void onCreated(Claim c) { events.add("created " + c.id()); }
            @Override public void onMemberAdded(Claim c, UUID m) { events.add("member " + c.members().size()); }
            @Override public void onHostileMobsChanged(Claim c) { events.add("mobs " + c.hostileMobs()); }
            @Override public void onDeleted(Claim c) { events.add("deleted " + c.id()); }
        });
        Selections selections = new Selections();
        // Corners may come in any order; the area takes the minimum and maximum on each axis, as
        // the expected Area.of below shows.
        selections.set(alice, 0, new Selections.Corner(OW, 20, -5));
        selections.set(alice, 1, new Selections.Corner(OW, -10, 30));
        Area area = selections.area(alice).orElseThrow();
        assertEquals(Area.of(OW, -10, -5, 20, 30), area);

        ClaimRules.Result check = rules.check(registry, alice, area, AccessLevel.PLUS);
        assertEquals(Outcome.OK, check.outcome());
        // The autoMembers from the check are handed to create so that the new claim carries them.
        Claim claim = registry.create(ClaimKind.PLAYER, area, alice, check.autoMembers(), T);

        assertEquals(Optional.of(claim), registry.claimAt(OW, 0, 0));
        assertTrue(registry.addMember(claim.id(), bob));
        // Adding the owner as a member returns false and fires no event, which is why events holds
        // a single member entry.
        assertFalse(registry.addMember(claim.id(), alice), "the owner is never a member");
        assertTrue(registry.setHostileMobs(claim.id(), true));
        // Setting the same value again returns false and fires no listener event, so only one mobs
        // entry is recorded.
        assertFalse(registry.setHostileMobs(claim.id(), true));

        assertEquals(Reason.OWNER, policy.decide(registry, alice, OW, 0, 0, Action.BREAK, () -> false).reason());
        assertEquals(Reason.MEMBER, policy.decide(registry, bob, OW, 0, 0, Action.OPEN, () -> false).reason());
        ClaimAccessPolicy.Decision denied = policy.decide(registry, carol, OW, 0, 0, Action.PLACE, () -> false);
        assertFalse(denied.allowed());
        assertEquals(Reason.FOREIGN_CLAIM, denied.reason());
        // When the supplier returns true, a stranger in a foreign claim gets BYPASS instead of a
        // denial.
        assertEquals(Reason.BYPASS, policy.decide(registry, carol, OW, 0, 0, Action.USE, () -> true).reason());
        assertEquals(Reason.WILDERNESS, policy.decide(registry, carol, OW, 500, 0, Action.USE, () -> false).reason());

        assertEquals(List.of(claim.id()), registry.ownedBy(alice).stream().map(Claim::id).toList());
        assertTrue(registry.delete(claim.id()).isPresent());
        assertEquals(Optional.empty(), registry.claimAt(OW, 0, 0));
        // Events arrive in call order and name claim id 1, the first id of a fresh registry; the
        // member entry shows one member after bob joins.
        assertEquals(List.of("created 1", "member 1", "mobs true", "deleted 1"), events);
    }

    @Test
    void cornersAreInclusiveAcrossNegativeCoordinatesAndChunkBorders() {
        // -16..-1 is exactly chunk -1; 15..16 straddles chunks 0 and 1.
        Claim west = claim(alice, Area.of(OW, -1, -1, -16, -16));
        // Corners 16 and 15 are given reversed. Since a chunk is floor(block / 16), block 15 lies
        // in chunk 0 and block 16 in chunk 1.
        Claim border = claim(bob, Area.of(OW, 16, 16, 15, 15));
        assertEquals(-1, west.area().minChunkX());
        assertEquals(-1, west.area().maxChunkZ());
        for (int[] p : new int[][] {{-1, -1}, {-16, -16}, {-16, -1}}) {
            assertEquals(Optional.of(west), registry.claimAt(OW, p[0], p[1]));
        }
        // Each of these points lies one block past an edge: x 0, x -17 and z 0.
        for (int[] p : new int[][] {{0, -1}, {-17, -16}, {-1, 0}}) {
            assertEquals(Optional.empty(), registry.claimAt(OW, p[0], p[1]));
        }
        assertEquals(Optional.of(border), registry.claimAt(OW, 15, 15));
        assertEquals(Optional.of(border), registry.claimAt(OW, 16, 16));
        assertEquals(Optional.empty(), registry.claimAt(NETHER, -1, -1));
        // Sides count both end blocks: 16 - 15 + 1 = 2 and -1 - (-16) + 1 = 16.
        assertEquals(2L, border.area().width());
        assertEquals(16L, west.area().length());

        // Touching in a single corner block intersects; one block apart does not; nor another dim.
        assertEquals(List.of(west), registry.intersecting(Area.of(OW, -1, -1, 5, 5)));
        // This area starts at 0, one block past west's edge at -1, and ends at 14, one block short
        // of border at 15.
        assertEquals(List.of(), registry.intersecting(Area.of(OW, 0, 0, 14, 14)));
        assertEquals(List.of(), registry.intersecting(Area.of(NETHER, -20, -20, 20, 20)));
        // A huge area takes the "scan occupied chunks" path and still lists both, in id order.
        assertEquals(List.of(west, border), registry.intersecting(Area.of(OW, -30000, -30000, 30000, 30000)));
    }

    @Test
    void rulesRefuseOverlapAndForeignNeighboursButAcceptTheGapAndFriends() {
        Claim aliceClaim = claim(alice, Area.of(OW, 0, 0, 9, 9));
        // Sharing only the corner block 9,9 is already an overlap.
        assertEquals(Outcome.OVERLAP, rules.check(registry, carol, Area.of(OW, 9, 9, 20, 20), AccessLevel.PLUS).outcome());
        // Gap 10: expanding the new area by 10 must not reach block 9.
        ClaimRules.Result close = rules.check(registry, carol, Area.of(OW, 19, 0, 30, 5), AccessLevel.PLUS);
        // 19 - 10 = 9 reaches alice's edge at block 9, so the result is TOO_CLOSE and names her
        // claim as the conflict; starting at 20 gives 10 and passes.
        assertEquals(Outcome.TOO_CLOSE, close.outcome());
        assertEquals(Optional.of(aliceClaim), close.conflict());
        assertEquals(Outcome.OK, rules.check(registry, carol, Area.of(OW, 20, 0, 30, 5), AccessLevel.PLUS).outcome());
        // The gap applies only within one dimension.
        assertEquals(Outcome.OK, rules.check(registry, carol, Area.of(NETHER, 0, 0, 9, 9), AccessLevel.PLUS).outcome());

        // Once carol is a member of alice's claim the gap no longer blocks her, and the check
        // lists alice as an automatic member of the new claim.
        registry.addMember(aliceClaim.id(), carol);
        ClaimRules.Result friend = rules.check(registry, carol, Area.of(OW, 19, 0, 30, 5), AccessLevel.PLUS);
        assertEquals(Outcome.OK, friend.outcome());
        assertEquals(Set.of(alice), friend.autoMembers());
        // An owner's own claims impose no gap: an area starting at 11, only two blocks past
        // alice's edge at 9, passes.
        assertEquals(Outcome.OK, rules.check(registry, alice, Area.of(OW, 11, 0, 20, 5), AccessLevel.PLUS).outcome());

        // Sides are inclusive: 100 blocks pass, 101 are too big.
        assertEquals(Outcome.OK, rules.check(registry, bob, Area.of(OW, 1000, 0, 1099, 99), AccessLevel.PLUS).outcome());
        // 1000 to 1100 is 101 blocks inclusive, one more than allowed.
        assertEquals(Outcome.TOO_BIG, rules.check(registry, bob, Area.of(OW, 1000, 0, 1100, 99), AccessLevel.PLUS).outcome());
        // Even the widest possible int range must come back TOO_BIG.
        assertEquals(Outcome.TOO_BIG, rules.check(registry, bob,
                Area.of(OW, Integer.MIN_VALUE, 0, Integer.MAX_VALUE, 0), AccessLevel.PLUS).outcome());
        // The end is not in the allowed list, and a higher level does not change that.
        assertEquals(Outcome.DIM_NOT_ALLOWED, rules.check(registry, bob, Area.of(DimensionKey.THE_END, 0, 0, 1, 1), AccessLevel.PRO).outcome());
        claim(bob, Area.of(OW, 5000, 0, 5001, 1));
        claim(bob, Area.of(OW, 6000, 0, 6001, 1));
        // bob already owns two claims, the PLUS limit, and the result reports that limit as 2.
        ClaimRules.Result limit = rules.check(registry, bob, Area.of(OW, 7000, 0, 7001, 1), AccessLevel.PLUS);
        assertEquals(Outcome.LIMIT_REACHED, limit.outcome());
        assertEquals(2, limit.limit());
        assertEquals(Outcome.OK, rules.check(registry, bob, Area.of(OW, 7000, 0, 7001, 1), AccessLevel.PRO).outcome());
    }

    @Test
    void restoreKeepsIdsSilentlyAndReindexesAMovedArea() {
        List<Claim> created = new ArrayList<>();
        registry.addListener(new ClaimListener() {
            @Override public void onCreated(Claim c) { created.add(c); }
        });
        // restore keeps the id carried by the claim instead of assigning a new one.
        registry.restore(new Claim(10, ClaimKind.PLAYER, Area.of(OW, 0, 0, 5, 5), alice, Set.of(bob), T, false, false));
        Claim moved = new Claim(10, ClaimKind.PLAYER, Area.of(OW, 100, 100, 105, 105), alice, Set.of(bob), T, false, false);
        // Restoring the same id with a new area replaces the old index entries, so the old spot is
        // free and the new one is found.
        registry.restore(moved);
        assertEquals(Optional.empty(), registry.claimAt(OW, 0, 0));
        assertEquals(Optional.of(moved), registry.claimAt(OW, 100, 105));
        // restore fires no onCreated.
        assertTrue(created.isEmpty());
        // New ids continue after the highest restored id, 10.
        assertEquals(11, claim(carol, Area.of(OW, 50, 50, 51, 51)).id());

        // A spawn zone wins over an overlapping player claim whatever the index order.
        Claim spawn = registry.create(ClaimKind.SPAWN, Area.of(OW, 100, 100, 101, 101), alice, Set.of(), T);
        // A spawn claim has no owner even when create is given one.
        assertNull(spawn.owner());
        assertEquals(Optional.of(spawn), registry.claimAt(OW, 100, 100));
        // Owning the overlapped player claim does not help alice, because the spawn zone decides.
        assertEquals(Reason.SPAWN_PROTECTED, policy.decide(registry, alice, OW, 100, 100, Action.BREAK, () -> false).reason());
    }

    @Test
    void peacefulMobsAreProtectedFromStrangersOnly() {
        claim(alice, Area.of(OW, 0, 0, 9, 9));
        MobProtectionRule rule = new MobProtectionRule(policy);
        // With both arguments null, the cow is protected from carol inside alice's claim.
        MobProtectionRule.Mob cow = MobProtectionRule.Mob.peaceful(null, null);
        assertTrue(rule.deniedBy(registry, carol, OW, 5, 5, cow, () -> false).isPresent());
        assertFalse(rule.deniedBy(registry, carol, OW, 5, 5, MobProtectionRule.Mob.hostile(), () -> false).isPresent());
        // When either argument names carol, the protection is lifted for her.
        assertFalse(rule.deniedBy(registry, carol, OW, 5, 5, MobProtectionRule.Mob.peaceful(carol, null), () -> false).isPresent());
        assertFalse(rule.deniedBy(registry, carol, OW, 5, 5, MobProtectionRule.Mob.peaceful(null, carol), () -> false).isPresent());
        assertFalse(rule.deniedBy(registry, alice, OW, 5, 5, cow, () -> false).isPresent());
        // x 10 is one block outside the claim's 0..9, so nothing is denied.
        assertFalse(rule.deniedBy(registry, carol, OW, 10, 5, cow, () -> false).isPresent());
    }

    @Test
    void spawnZoneMovesWithinItsDimensionAndRefusesPlayerClaims() {
        // Two spawn claims in different dimensions; moving the overworld one must leave the nether
        // one in place.
        Claim nether = registry.create(ClaimKind.SPAWN, Area.of(NETHER, 0, 0, 9, 9), null, Set.of(), T);
        Claim old = registry.create(ClaimKind.SPAWN, Area.of(OW, 0, 0, 9, 9), null, Set.of(), T);
        registry.setHostileMobs(old.id(), true);
        Claim house = claim(alice, Area.of(OW, 500, 500, 509, 509));

        // 0 to 2049 is a side of 2050 blocks and too big, while the later -2048 to 0 side of 2049
        // blocks is accepted.
        assertEquals(SpawnZone.Outcome.TOO_BIG, SpawnZone.move(registry, Area.of(OW, 0, 0, 2049, 0), T).outcome());
        // This area touches the corner block 509,500 of alice's house, so the move is refused and
        // lists the house as the conflict.
        SpawnZone.Result overlap = SpawnZone.move(registry, Area.of(OW, 509, 0, 600, 500), T);
        assertEquals(SpawnZone.Outcome.OVERLAP, overlap.outcome());
        assertEquals(List.of(house), overlap.conflicts());

        SpawnZone.Result moved = SpawnZone.move(registry, Area.of(OW, -2048, 0, 0, 100), T);
        assertTrue(moved.moved());
        // Only the old overworld spawn is removed, and the new zone takes over its hostile-mobs
        // setting of true.
        assertEquals(List.of(old.id()), moved.removed().stream().map(Claim::id).toList());
        Claim zone = moved.created().orElseThrow();
        assertTrue(zone.hostileMobs());
        assertEquals(Optional.of(zone), registry.claimAt(OW, -2048, 100));
        assertEquals(Optional.of(nether), registry.claimAt(NETHER, 0, 0));

        // Names match regardless of case: nether gives -1, end gives 1, a plain number is taken as
        // it is, and an unknown name gives null.
        assertEquals(Integer.valueOf(-1), SpawnZone.parseDim("NeThEr"));
        assertEquals(Integer.valueOf(1), SpawnZone.parseDim("end"));
        assertEquals(Integer.valueOf(7), SpawnZone.parseDim("7"));
        assertNull(SpawnZone.parseDim("moon"));
    }

    @Test
    void selectionsNeedTwoCornersInOneDimension() {
        Selections selections = new Selections();
        // Only corner index 1 is set, so there is no area yet and no dimension clash to report.
        selections.set(alice, 1, new Selections.Corner(OW, 1, 1));
        assertEquals(Optional.empty(), selections.area(alice));
        assertFalse(selections.differentDimensions(alice));
        selections.set(alice, 0, new Selections.Corner(NETHER, 1, 1));
        assertEquals(Optional.empty(), selections.area(alice));
        assertTrue(selections.differentDimensions(alice));
        // clear drops both corners, so the clash goes away.
        selections.clear(alice);
        assertFalse(selections.differentDimensions(alice));
    }

    @Test
    void dimensionKeysParseVanillaAndLegacyIds() {
        // parse returns the shared constant, so the identity checks with assertSame hold.
        assertSame(NETHER, DimensionKey.parse("minecraft:the_nether"));
        assertSame(DimensionKey.OVERWORLD, DimensionKey.ofLegacyId(0));
        DimensionKey seven = DimensionKey.parse("legacy:dim7");
        // legacy:dim<n> and ofLegacyId(n) give the same instance, negative n included.
        assertSame(DimensionKey.ofLegacyId(7), seven);
        assertEquals(7, seven.legacyId().getAsInt());
        assertSame(DimensionKey.ofLegacyId(-7), DimensionKey.parse("legacy:dim-7"));
        // A leading zero, and also dim1, give a key that has no legacy id.
        assertFalse(DimensionKey.parse("legacy:dim07").legacyId().isPresent());
        assertFalse(DimensionKey.parse("legacy:dim1").legacyId().isPresent());
        // Keys outside the known ones compare equal by value.
        assertEquals(DimensionKey.parse("mod:moon/base"), DimensionKey.parse("mod:moon/base"));
        // Upper case and a missing namespace are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DimensionKey.parse("Minecraft:Overworld"));
        assertThrows(IllegalArgumentException.class, () -> DimensionKey.parse("overworld"));
    }
}
