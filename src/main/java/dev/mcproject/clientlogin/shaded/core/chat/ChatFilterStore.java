/*
 * Keeps the bad-word list and the exception list in memory, mirrors them to a JSON file and
 * publishes a new ChatFilter built from them. The constructor reads the file first; if it is
 * missing or unreadable, the given defaults are used and written back. Every successful add or
 * remove saves the file and then rebuilds the filter, in that order. Mutators and list getters
 * lock on the store, while filter() reads a volatile reference without locking.
 */
package dev.mcproject.clientlogin.shaded.core.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mcproject.clientlogin.shaded.core.store.JsonFiles;
import dev.mcproject.clientlogin.shaded.core.store.StoreException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code chatfilter.json}: список плохих слов и белый список исключений.
 *
 * <p>Отсутствующий файл заменяется стартовым списком, а вовсе снести цензуру можно,
 * положив {@code "words": []}.</p>
 */
public final class ChatFilterStore {

	private final Path file;
	private final Logger logger;
	private final List<String> words = new ArrayList<>();
	private final List<String> exceptions = new ArrayList<>();

	/**
	 * Volatile, so filter() sees the latest filter built by rebuild without taking the lock.
	 */
	private volatile ChatFilter filter;

	/** Список читается с диска сразу. */
	public ChatFilterStore(Path file, List<String> defaultWords, List<String> defaultExceptions) {
		this(file, defaultWords, defaultExceptions, Logger.getLogger("authguard"));
	}

	public ChatFilterStore(Path file, List<String> defaultWords, List<String> defaultExceptions, Logger logger) {
		this.file = file;
		this.logger = logger;
		// Both a missing file and a broken one land here, so the defaults overwrite the broken
		// file; load has already copied it aside.
		if (!load()) {
			words.addAll(defaultWords);
			exceptions.addAll(defaultExceptions);
			save();
		}
		rebuild();
	}

	private boolean load() {
		try {
			Optional<JsonObject> root = JsonFiles.read(file);
			if (!root.isPresent()) {
				return false;
			}
			// A non-array value makes getAsJsonArray throw; the catch then clears whatever was
			// already added, so no half-read list survives.
			words.addAll(strings(root.get().getAsJsonArray("words")));
			exceptions.addAll(strings(root.get().getAsJsonArray("exceptions")));
			return true;
		} catch (StoreException | RuntimeException e) {
			// Битый файл: начинаем с пустых списков, повреждённое кладём рядом на разбор,
			// а дальше берётся стартовый список.
			words.clear();
			exceptions.clear();
			logger.log(Level.SEVERE, "chatfilter.json не прочитан, взят стартовый список; копия файла: "
					+ JsonFiles.backup(file, Clock.systemUTC()).map(Path::toString).orElse("нет"), e);
			return false;
		}
	}

	public ChatFilter filter() {
		return filter;
	}

	/**
	 * Returns copies, so callers never touch the live lists outside the lock.
	 */
	public synchronized List<String> words() {
		return new ArrayList<>(words);
	}

	public synchronized List<String> exceptions() {
		return new ArrayList<>(exceptions);
	}

	public synchronized boolean addWord(String word) {
		return add(words, word);
	}

	public synchronized boolean removeWord(String word) {
		return remove(words, word);
	}

	public synchronized boolean addException(String word) {
		return add(exceptions, word);
	}

	public synchronized boolean removeException(String word) {
		return remove(exceptions, word);
	}

	/**
	 * Duplicates are found by skeleton: with "кот" stored, adding "Kot" returns false, since K, o
	 * and t map to к, о and т. Only the lowercased spelling is stored; ChatFilter normalizes it
	 * again.
	 */
	private boolean add(List<String> list, String word) {
		String normalized = ChatFilter.normalize(word);
		for (String existing : list) {
			if (ChatFilter.normalize(existing).equals(normalized)) {
				return false;
			}
		}
		list.add(word.toLowerCase(Locale.ROOT));
		changed();
		return true;
	}

	private boolean remove(List<String> list, String word) {
		// По нормализованной форме: удаление терпимо к регистру, ё и замене букв латиницей.
		String normalized = ChatFilter.normalize(word);
		// Every entry with a matching skeleton is removed, so several stored spellings can go in
		// one call.
		boolean removed = list.removeIf(existing -> ChatFilter.normalize(existing).equals(normalized));
		if (removed) {
			changed();
		}
		return removed;
	}

	private void changed() {
		save();
		rebuild();
	}

	/**
	 * ChatFilter builds its own normalized lists, so later edits here only take effect through the
	 * next rebuild.
	 */
	private void rebuild() {
		filter = new ChatFilter(words, exceptions);
	}

	private void save() {
		JsonObject root = JsonFiles.newRoot();
		root.add("words", array(words));
		root.add("exceptions", array(exceptions));
		try {
			JsonFiles.write(file, root);
		} catch (IOException e) {
			// Правка в памяти всё равно действует, но рестарт она не переживёт.
			logger.log(Level.SEVERE, "не удалось записать " + file, e);
		}
	}

	private static JsonArray array(List<String> values) {
		JsonArray array = new JsonArray();
		for (String value : values) {
			array.add(value);
		}
		return array;
	}

	private static List<String> strings(JsonArray array) {
		List<String> values = new ArrayList<>();
		// A missing key gives an empty list. An element Gson can't read as a string throws, and
		// load treats that as a broken file.
		if (array != null) {
			for (JsonElement element : array) {
				values.add(element.getAsString());
			}
		}
		return values;
	}
}
