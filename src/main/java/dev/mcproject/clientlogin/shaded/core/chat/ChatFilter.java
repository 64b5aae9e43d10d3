package dev.mcproject.clientlogin.shaded.core.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Цензура мата в чате.
 *
 * <p>Сравнение идёт не по написанному, а по «скелету» слова: латинские буквы, похожие на
 * кириллические (b▸в, e▸е, o▸о…), приводятся к кириллице, буква ё сводится к е,
 * а соседние повторы схлопываются («хуууу» ▸ «ху»). Без этого фильтр пробивается
 * обычной заменой букв латиницей и растяжкой.</p>
 *
 * <p>Цензура точечная — слово заменяется звёздочками, остальное сообщение остаётся как было.</p>
 */
public final class ChatFilter {

	private final List<String> words;
	private final List<String> exceptions;

	public ChatFilter(Collection<String> words, Collection<String> exceptions) {
		this.words = normalizedDistinct(words);
		this.exceptions = normalizedDistinct(exceptions);
	}

	/**
	 * «Скелет» слова: буквы, похожие на кириллические, становятся кириллицей, ё становится е,
	 * соседние повторы схлопываются ({@code хуууу} ▸ {@code ху}).
	 */
	public static String normalize(String text) {
		StringBuilder normalized = new StringBuilder(text.length());
		char previous = 0;
		for (int i = 0; i < text.length(); i++) {
			// Lowercasing comes before the lookalike lookup, so an uppercase Latin "B" also maps
			// to Cyrillic "в".
			char c = Character.toLowerCase(text.charAt(i));
			if (c == 'ё') {
				c = 'е';
			}
			Character cyrillic = LOOKALIKES.get(c);
			if (cyrillic != null) {
				c = cyrillic;
			}
			// The first character is always appended, even if it is char 0. After that, a
			// character is compared with the last kept one only after the case, ё and lookalike
			// mapping, so "хxуу" becomes "ху".
			if (normalized.length() == 0 || c != previous) {
				normalized.append(c);
				previous = c;
			}
		}
		return normalized.toString();
	}

	/** Латинские буквы, которыми маскируют русский мат, ▸ их кириллические двойники. */
	private static final Map<Character, Character> LOOKALIKES = new HashMap<>();
	static {
		// The two strings are paired by index, so they must keep the same length and order.
		String latin = "abcehkmoptxy";
		String cyrillic = "авсенкмортху";
		for (int i = 0; i < latin.length(); i++) {
			LOOKALIKES.put(latin.charAt(i), cyrillic.charAt(i));
		}
	}

	/** Сообщение, где каждое плохое слово заменено звёздочками такой же длины. */
	public String censor(String message) {
		if (words.isEmpty()) {
			return message;
		}
		StringBuilder out = new StringBuilder(message.length());
		int i = 0;
		while (i < message.length()) {
			if (!isWordChar(message.charAt(i))) {
				out.append(message.charAt(i++));
				continue;
			}
			int start = i;
			while (i < message.length() && isWordChar(message.charAt(i))) {
				i++;
			}
			if (isOffensiveWord(message.substring(start, i))) {
				// The number of stars follows the original characters, not the shorter skeleton,
				// so the censored message keeps its length.
				for (int k = start; k < i; k++) {
					out.append('*');
				}
			} else {
				out.append(message, start, i);
			}
		}
		return out.toString();
	}

	/** Есть ли в сообщении хоть одно плохое слово. */
	public boolean isOffensive(String message) {
		return !censor(message).equals(message);
	}

	/**
	 * Считается ли плохим именно это слово. Исключения вычитаются на уровне позиций,
	 * а не всего слова: исключение снимает только те вхождения плохого слова, с которыми
	 * оно пересекается.
	 */
	private boolean isOffensiveWord(String word) {
		String skeleton = normalize(word);
		List<int[]> excepted = new ArrayList<>();
		for (String exception : exceptions) {
			// Stepping by from + 1 also finds overlapping occurrences.
			for (int from = skeleton.indexOf(exception); from >= 0; from = skeleton.indexOf(exception, from + 1)) {
				excepted.add(new int[] { from, from + exception.length() });
			}
		}
		for (String banned : words) {
			for (int from = skeleton.indexOf(banned); from >= 0; from = skeleton.indexOf(banned, from + 1)) {
				// An occurrence is forgiven only if it overlaps an exception. Any other occurrence
				// in the same word still marks the word as bad.
				if (!overlapsAny(from, from + banned.length(), excepted)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean overlapsAny(int start, int end, List<int[]> ranges) {
		for (int[] range : ranges) {
			// Ranges are half-open, so [0,3) and [3,5) do not overlap.
			if (start < range[1] && range[0] < end) {
				return true;
			}
		}
		return false;
	}

	/** Буква или цифра; всё остальное разделяет слова. */
	public static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c);
	}

	private static List<String> normalizedDistinct(Collection<String> values) {
		Set<String> normalized = new LinkedHashSet<>();
		for (String value : values) {
			// Entries that are blank after trimming are dropped. Entries with the same skeleton
			// are kept once, in first-seen order.
			String word = normalize(value.trim());
			if (!word.isEmpty()) {
				normalized.add(word);
			}
		}
		return Collections.unmodifiableList(new ArrayList<>(normalized));
	}
}
