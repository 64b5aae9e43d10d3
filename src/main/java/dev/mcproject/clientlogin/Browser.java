package dev.mcproject.clientlogin;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Locale;

import net.minecraft.Util;

/** Opens the login page in the system browser. */
final class Browser {
    /** {@code AllowSetForegroundWindow}'s "grant no specific process" sentinel. */
    private static final int ANY_PROCESS = -1;

    private Browser() {}

    static void open(String url) {
        // Runs before the browser is launched, so the permission is already granted when its
        // window appears.
        allowForeground();
        try {
            Util.m_137581_().m_137646_(url);
            LoginSession.LOGGER.info("Вход через сайт: ссылка входа передана браузеру");
        } catch (RuntimeException e) {
            // Only runtime failures are caught here; the caller goes on and still shows the screen
            // and the chat link.
            LoginSession.LOGGER.warn("Вход через сайт: браузер не открылся - откройте ссылку из чата", e);
        }
    }

    /**
     * On Windows, foreground-stealing prevention can keep a freshly opened browser
     * window behind the game, so any process is allowed to come to the front.
     * Other systems skip this; a failure is only logged.
     */
    private static void allowForeground() {
        // A missing os.name counts as "" and skips the step; any name containing "win" in any case
        // counts as Windows.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }
        try {
            // Loaded on each call; if the library or entry point cannot be loaded, JNA throws an
            // Error, which the Throwable catch turns into a log line.
            User32 user32 = Native.load("user32", User32.class);
            if (!user32.AllowSetForegroundWindow(ANY_PROCESS)) {
                LoginSession.LOGGER.info("Вход через сайт: Windows не разрешила вывести браузер вперёд");
            }
        } catch (Throwable e) {
            LoginSession.LOGGER.info("Вход через сайт: разрешение вывести браузер вперёд не получено ({})", e.toString());
        }
    }

    interface User32 extends Library {
        boolean AllowSetForegroundWindow(int processId);
    }
}
