package dev.mcproject.clientlogin.shaded.core.chat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Лимит скорости сообщений в чате: N сообщений за M секунд и запрет повторять одно и то же подряд.
 */
public final class FloodLimiter {

	public enum Verdict {
		ALLOW,
		TOO_FAST,
		REPEAT
	}

	private static final String REPEAT_WARNING = "Не повторяйте одно и то же сообщение подряд";

	private final Clock clock;
	private final int maxMessages;
	private final Duration window;
	private final boolean blockRepeats;

	private final Map<UUID, State> states = new HashMap<>();

	public FloodLimiter(Clock clock, int maxMessages, Duration window, boolean blockRepeats) {
		this.clock = clock;
		this.maxMessages = maxMessages;
		this.window = window;
		this.blockRepeats = blockRepeats;
	}

	/**
	 * Учитывает сообщение, только если оно пропущено: отказы не занимают места в лимите
	 * и не становятся последним сообщением для проверки повторов.
	 */
	public synchronized Verdict check(UUID player, String message) {
		Instant now = clock.instant();
		// An entry stays for every player ever checked until forget() removes it.
		State state = states.computeIfAbsent(player, ignored -> new State());
		Instant threshold = now.minus(window);
		// Timestamps at or before now − window are dropped. With a 10 s window, a message sent at
		// 0 no longer counts at 10.
		while (!state.sent.isEmpty() && !state.sent.peekFirst().isAfter(threshold)) {
			state.sent.pollFirst();
		}

		// Spacing and case are ignored when comparing, so "Hi  there" repeats "hi there".
		String text = message.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
		// Repeats are checked before the rate, so a message that is both repeated and too fast is
		// reported as REPEAT.
		if (blockRepeats && text.equals(state.lastMessage)) {
			return Verdict.REPEAT;
		}
		// With maxMessages = 3, a fourth message inside the window is rejected.
		if (state.sent.size() >= maxMessages) {
			return Verdict.TOO_FAST;
		}
		state.sent.addLast(now);
		state.lastMessage = text;
		return Verdict.ALLOW;
	}

	public synchronized void forget(UUID player) {
		states.remove(player);
	}

	/**
	 * Что показать автору при отказе; {@code null} для {@link Verdict#ALLOW}.
	 */
	public String warning(Verdict verdict) {
		switch (verdict) {
			case TOO_FAST:
				// getSeconds() truncates, so a 1500 ms window is shown as 1 second.
				return tooFast(maxMessages, (int) window.getSeconds());
			case REPEAT:
				return REPEAT_WARNING;
			default:
				return null;
		}
	}

	/**
	 * «Не так часто: не больше N сообщений за M секунд».
	 */
	private static String tooFast(int maxMessages, int windowSeconds) {
		// After "не больше", 1 and 21 take "сообщения", while 11 and 5 take "сообщений".
		String messages = maxMessages % 10 == 1 && maxMessages % 100 != 11 ? "сообщения" : "сообщений";
		return "Не так часто: не больше " + maxMessages + " " + messages
				+ " за " + windowSeconds + " " + seconds(windowSeconds);
	}

	private static String seconds(int n) {
		int mod100 = n % 100;
		int mod10 = n % 10;
		// 1 and 21 give "секунду", 2–4 and 22 give "секунды", and 11–14 and 5 give "секунд".
		if (mod10 == 1 && mod100 != 11) {
			return "секунду";
		}
		if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
			return "секунды";
		}
		return "секунд";
	}

	private static final class State {
		private final Deque<Instant> sent = new ArrayDeque<>();
		private String lastMessage;
	}
}
