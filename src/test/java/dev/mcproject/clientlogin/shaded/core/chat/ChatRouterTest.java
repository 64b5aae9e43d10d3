/*
 * Tests the chat pipeline. ChatFilterStore keeps the word and exception lists in a JSON file and
 * hands its filter to ChatRouter. ChatRouter combines that filter with a FloodLimiter and the
 * positions in PositionCache to decide who hears a message and how it reads. Each route call
 * returns a Decision: either a cancel with a notice for the author, or the censored text with its
 * global flag and its recipients.
 */
package dev.mcproject.clientlogin.shaded.core.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatRouterTest {

	private static final Instant T = Instant.parse("2024-01-01T00:00:00Z");
	private final UUID sender = UUID.randomUUID();
	private final UUID near = UUID.randomUUID();
	private final UUID far = UUID.randomUUID();
	private final UUID nether = UUID.randomUUID();
	private final UUID unknown = UUID.randomUUID();
	/**
	 * Every player is online, but only players placed with place() have a position, so unknown is
	 * never among the local recipients.
	 */
	private final List<UUID> online = List.of(sender, near, far, nether, unknown);
	private final PositionCache positions = new PositionCache();

	@TempDir
	Path dir;

	private void place(UUID player, DimensionKey dim, double x, double z) {
		positions.put(player, new PositionCache.Position(dim, x, 64, z));
	}

	/** The chat thread routes messages with word lists from chatfilter.json and positions from the server thread. */
	@Test
	void localMessagesReachTheRadiusGlobalOnesEveryoneCensored() {
		Path file = dir.resolve("chatfilter.json");
		ChatFilterStore first = new ChatFilterStore(file, List.of("хер"), List.of("херсон"));
		assertTrue(first.addWord("Дурак"));
		// The second store's defaults are ignored because the first store has already written the
		// file, so the saved list comes back with the added word lowercased.
		ChatFilterStore store = new ChatFilterStore(file, List.of("unused"), List.of());
		assertEquals(List.of("хер", "дурак"), store.words());

		place(sender, DimensionKey.OVERWORLD, 0, 0);
		// 60² + 80² = 10000, so near stands exactly at the radius of 100 and still hears. far at
		// 100.01 just misses, and nether is left out by its dimension although it stands on the
		// sender.
		place(near, DimensionKey.OVERWORLD, 60, 80);   // exactly 100 blocks away
		place(far, DimensionKey.OVERWORLD, 100.01, 0);
		place(nether, DimensionKey.THE_NETHER, 0, 0);
		// Radius 100 and global prefix "!"; the limiter allows 3 messages per 10 seconds on a
		// fixed clock, so time never frees a slot here.
		ChatRouter router = new ChatRouter(100, "!",
				new FloodLimiter(Clock.fixed(T, ZoneOffset.UTC), 3, Duration.ofSeconds(10), true), store::filter, positions);

		ChatRouter.Decision local = router.route(sender, "ты xeрррр из Херсона", false, online);
		assertTrue(local.processed());
		assertFalse(local.cancel() || local.global());
		// The whole offending word, six letters including a run of repeats, becomes six stars,
		// while "Херсона" survives because the exception covers it.
		assertEquals("ты ****** из Херсона", local.message());
		assertEquals(Set.of(sender, near), local.recipients());
		assertFalse(local.nobodyHeard());

		// The prefix is stripped and the surrounding spaces trimmed before censoring, which leaves
		// a five-letter word to star.
		ChatRouter.Decision global = router.route(sender, "!  ДyPAK всем ", false, online);
		assertTrue(global.global());
		assertEquals("***** всем", global.message());
		assertEquals(Set.copyOf(online), global.recipients());

		assertFalse(router.route(sender, "третье", false, online).cancel());
		// This is the fourth message inside the window, and the three earlier ones already fill
		// the limit of 3.
		ChatRouter.Decision flood = router.route(sender, "четвёртое", false, online);
		assertTrue(flood.cancel());
		assertEquals("Не так часто: не больше 3 сообщений за 10 секунд", flood.authorNotice());
	}

	@Test
	void routerEdgeCases() {
		FloodLimiter flood = new FloodLimiter(Clock.fixed(T, ZoneOffset.UTC), 5, Duration.ofSeconds(10), true);
		ChatRouter router = new ChatRouter(50, "!", flood, () -> new ChatFilter(List.of(), List.of()), positions);
		place(near, DimensionKey.OVERWORLD, 0, 0);

		// Without a known position the author alone hears the message.
		ChatRouter.Decision alone = router.route(sender, "эй", false, online);
		assertEquals(Set.of(sender), alone.recipients());
		assertTrue(alone.nobodyHeard());

		// With the fourth argument true, route neither processes nor cancels the message.
		ChatRouter.Decision untouched = router.route(sender, "эй", true, online);
		assertFalse(untouched.processed());
		assertFalse(untouched.cancel());

		// This text differs from "эй" only in case and surrounding spaces, yet it counts as a
		// repeat of the previous message.
		ChatRouter.Decision repeat = router.route(sender, "  ЭЙ ", false, online);
		assertTrue(repeat.cancel());
		assertEquals("Не повторяйте одно и то же сообщение подряд", repeat.authorNotice());

		// A bare prefix leaves nothing to send, so the message is cancelled silently with no
		// author notice.
		ChatRouter.Decision bare = router.route(sender, "!   ", false, online);
		assertTrue(bare.cancel());
		assertNull(bare.authorNotice());
	}

	@Test
	void floodWindowFreesASlotExactlyWhenItEnds() {
		Instant[] now = {T};
		Clock clock = new Clock() {
			@Override public ZoneId getZone() { return ZoneOffset.UTC; }
			@Override public Clock withZone(ZoneId zone) { return this; }
			@Override public Instant instant() { return now[0]; }
		};
		// One message per 10 seconds, counted per player, so near is still free while sender is
		// blocked.
		FloodLimiter flood = new FloodLimiter(clock, 1, Duration.ofSeconds(10), false);
		assertEquals(FloodLimiter.Verdict.ALLOW, flood.check(sender, "a"));
		now[0] = T.plusMillis(9999);
		assertEquals(FloodLimiter.Verdict.TOO_FAST, flood.check(sender, "b"));
		assertEquals(FloodLimiter.Verdict.ALLOW, flood.check(near, "b"));
		// At exactly 10 seconds the first message leaves the window, so the window end is
		// exclusive: 9999 ms blocks and 10000 ms allows.
		now[0] = T.plusSeconds(10);
		assertEquals(FloodLimiter.Verdict.ALLOW, flood.check(sender, "a"));
	}

	@Test
	void exceptionsForgiveOnlyTheOccurrenceTheyCover() {
		// The blank word is ignored, so a space between letters does not make "хе р" offensive.
		ChatFilter filter = new ChatFilter(List.of("хер", " "), List.of("херсон"));
		assertEquals("херсон, ХЕРСОН", filter.censor("херсон, ХЕРСОН"));
		// The exception covers only the first six letters, and the listed word follows uncovered,
		// so all nine letters of the word are starred.
		assertEquals("********* и", filter.censor("херсонхер и"));
		assertEquals("***!", filter.censor("XЁP!"));
		assertFalse(filter.isOffensive("хе р"));
	}

	@Test
	void storeFallsBackToDefaultsOnABrokenFileAndKeepsACopy() throws Exception {
		Path file = dir.resolve("chatfilter.json");
		// On truncated JSON the store falls back to its defaults and keeps the broken file under a
		// name starting with chatfilter.json.broken.; the check below expects exactly one such
		// copy.
		Files.write(file, "{\"words\": [".getBytes(StandardCharsets.UTF_8));
		ChatFilterStore broken = new ChatFilterStore(file, List.of("хер"), List.of());
		assertEquals(List.of("хер"), broken.words());
		try (Stream<Path> files = Files.list(dir)) {
			assertEquals(1, files.filter(p -> p.getFileName().toString().startsWith("chatfilter.json.broken.")).count());
		}
		// The upper-case lookalike spelling still matches the stored word, so removing it empties
		// the list and the filter then leaves text untouched.
		assertTrue(broken.removeWord("XEP"));
		assertEquals("xep", broken.filter().censor("xep"));

		// An emptied list stays empty after a restart instead of returning to the defaults.
		assertEquals(List.of(), new ChatFilterStore(file, List.of("хер"), List.of()).words());
	}
}
