/*
 * Loads a UTF-8 properties resource once, on first request, into a shared instance and serves its
 * templates with positional argument substitution. ru() uses double-checked locking on a volatile
 * field, so concurrent first callers trigger only one load. After that, get, has and keys only
 * read the loaded Properties.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Справочник русских сообщений, вынесенных в {@code messages_ru.properties}, с
 * подстановкой аргументов ({@code {0}}, {@code {1}}).
 */
public final class Messages {

    private static final String RESOURCE = "/messages_ru.properties";
    /**
     * Volatile so a thread that sees it non-null outside the lock also sees a fully built
     * instance.
     */
    private static volatile Messages ru;

    private final Properties properties;

    private Messages(Properties properties) {
        this.properties = properties;
    }

    /** Русский банк сообщений (ленивая однократная загрузка, потокобезопасно). */
    public static Messages ru() {
        Messages instance = ru;
        if (instance == null) {
            synchronized (Messages.class) {
                // Re-read under the lock, because another thread may have finished loading while
                // this one waited.
                instance = ru;
                if (instance == null) {
                    instance = load();
                    ru = instance;
                }
            }
        }
        return instance;
    }

    private static Messages load() {
        Properties properties = new Properties();
        try (InputStream stream = Messages.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null for a missing resource, so this fails loudly
            // instead of yielding an empty bank.
            if (stream == null) {
                throw new IllegalStateException("нет ресурса " + RESOURCE);
            }
            // Properties.load(InputStream) assumes ISO-8859-1, so a UTF-8 reader is needed to keep
            // Cyrillic text intact.
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Messages(properties);
    }

    /**
     * Возвращает сообщение по ключу с подстановкой аргументов {@code {0}}, {@code {1}}…
     * Неизвестный ключ даёт видимый маркер {@code !key!} вместо молчаливой пустоты.
     */
    public String get(String key, Object... args) {
        String template = properties.getProperty(key);
        if (template == null) {
            return "!" + key + "!";
        }
        String result = template;
        // Placeholders are replaced in argument order. For example, "{0} of {1}" with args (3, 5)
        // becomes "3 of 5". Placeholders with no matching argument stay as written, and a null
        // argument becomes "null".
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /** Есть ли такой ключ в банке. */
    public boolean has(String key) {
        return properties.containsKey(key);
    }

    /** Все ключи банка, отсортированные. */
    public Set<String> keys() {
        return Collections.unmodifiableSet(new TreeSet<>(properties.stringPropertyNames()));
    }
}
