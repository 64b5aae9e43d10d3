package dev.mcproject.clientlogin.shaded.core.chat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Решение, что делать с одним сообщением в чате.
 *
 * <p>Обычное сообщение слышно только в радиусе от автора, сообщение с глобальным
 * префиксом — всем кандидатам. Чистая логика, здесь без платформ.</p>
 */
public final class ChatRouter {

	/**
	 * @param localRadius радиус локального чата в блоках
	 */
	public ChatRouter(int localRadius, String globalPrefix, FloodLimiter flood, Supplier<ChatFilter> filter,
			PositionCache positions) {
		this.localRadius = localRadius;
		this.globalPrefix = globalPrefix;
		this.flood = flood;
		this.filter = filter;
		this.positions = positions;
	}

	public static final class Decision {
		/** Сообщение уже отменено до нас — не трогаем его. */
		static final Decision UNTOUCHED = new Decision(false, false, false, null,
				Collections.emptySet(), false, null);

		private final boolean processed;
		private final boolean cancel;
		private final boolean global;
		private final String message;
		private final Set<UUID> recipients;
		private final boolean nobodyHeard;
		private final String authorNotice;

		Decision(boolean processed, boolean cancel, boolean global, String message,
				Set<UUID> recipients, boolean nobodyHeard, String authorNotice) {
			this.processed = processed;
			this.cancel = cancel;
			this.global = global;
			this.message = message;
			this.recipients = Collections.unmodifiableSet(recipients);
			this.nobodyHeard = nobodyHeard;
			this.authorNotice = authorNotice;
		}

		static Decision cancelled(String authorNotice) {
			return new Decision(true, true, false, null, Collections.emptySet(), false, authorNotice);
		}

		/** Сообщение дошло до наших правил, какое бы решение по нему ни приняли. */
		public boolean processed() {
			return processed;
		}

		/** Сообщение отменяется целиком. */
		public boolean cancel() {
			return cancel;
		}

		public boolean global() {
			return global;
		}

		/** Текст без глобального префикса, уже прогнанный через цензуру. */
		public String message() {
			return message;
		}

		/** Кому его разослать. */
		public Set<UUID> recipients() {
			return recipients;
		}

		/** Рядом в радиусе слышно только автора — полезно сказать ему об этом. */
		public boolean nobodyHeard() {
			return nobodyHeard;
		}

		/** Предупреждение автору при отмене; иначе {@code null}. */
		public String authorNotice() {
			return authorNotice;
		}
	}

	private final int localRadius;
	private final String globalPrefix;
	private final FloodLimiter flood;
	private final Supplier<ChatFilter> filter;
	private final PositionCache positions;

	/**
	 * @param candidates игроки, до которых сообщение может дойти
	 */
	public Decision route(UUID sender, String message, boolean cancelled, Collection<UUID> candidates) {
		// Checked first, so messages already cancelled elsewhere are not counted by the flood
		// limiter.
		if (cancelled) {
			// Уже отменено кем-то другим — не вмешиваемся.
			return Decision.UNTOUCHED;
		}

		// The flood check runs on the raw message, prefix included, before the empty-text check.
		// An empty message that passes it still takes a slot in the limit.
		FloodLimiter.Verdict verdict = flood.check(sender, message);
		if (verdict != FloodLimiter.Verdict.ALLOW) {
			return Decision.cancelled(flood.warning(verdict));
		}

		boolean global = message.startsWith(globalPrefix);
		// Only global text is trimmed. Local text is passed on as written.
		String text = global ? message.substring(globalPrefix.length()).trim() : message;

		// Also catches a bare global prefix with nothing after it.
		if (text.trim().isEmpty()) {
			// Пустое сообщение отменяем молча.
			return Decision.cancelled(null);
		}

		// The filter is fetched for every message, so list edits in the store apply right away.
		String censored = filter.get().censor(text);

		if (global) {
			// Глобальное сообщение получают все кандидаты, радиус не действует.
			return new Decision(true, false, true, censored, new HashSet<>(candidates), false, null);
		}

		Set<UUID> recipients = new HashSet<>();
		// The author always hears their own local message.
		recipients.add(sender);
		Optional<PositionCache.Position> origin = positions.get(sender);
		// If the author's position is not cached, only the author receives the message, and
		// nobodyHeard is true.
		if (origin.isPresent()) {
			for (UUID candidate : candidates) {
				Optional<PositionCache.Position> position = positions.get(candidate);
				if (position.isPresent() && position.get().isWithin(origin.get(), localRadius)) {
					recipients.add(candidate);
				}
			}
		}
		return new Decision(true, false, false, censored, recipients,
				recipients.size() <= 1, null);
	}
}
