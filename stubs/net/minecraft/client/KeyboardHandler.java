/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client;

import net.minecraft.client.main.Main;

public class KeyboardHandler {
    /** Puts text on the clipboard; the console host prints it. */
    public void m_90911_(String text) {
        Main.print("clipboard", text);
    }
}
