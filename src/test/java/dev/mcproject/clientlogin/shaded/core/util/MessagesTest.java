/*
 * Checks the Russian message table: arguments fill placeholders by position, a placeholder with no
 * argument stays as written, and an unknown key returns the key between "!" marks.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void knownKeyWithArgumentsAndUnknownKeyMarker() {
        Messages messages = Messages.ru();
        assertEquals("Сезон 7 скоро закончится: вайп {1}", messages.get("season.ending", 7));
        // The apostrophe in the first argument survives, and the {0} inside the second argument is
        // not filled in again.
        assertEquals("Ваша сборка не совпадает с сервером - нужна версия сборки 2'0. Установите её: https://x/{0}",
                messages.get("modlist.mismatch", "2'0", "https://x/{0}"));
        assertEquals("!no.such.key!", messages.get("no.such.key", 1));
        assertTrue(messages.keys().containsAll(java.util.List.of("modlist.mismatch", "modlist.mismatch.nolink",
                "season.ending", "subscription.grace.reminder")));
    }
}
