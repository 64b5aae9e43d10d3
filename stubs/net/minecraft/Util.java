/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft;

import net.minecraft.client.main.Main;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS m_137581_() {
        return PLATFORM;
    }

    public static final class OS {
        /** Opens the link in the browser; the console host prints it. */
        public void m_137646_(String url) {
            Main.print("browser", url);
        }
    }
}
