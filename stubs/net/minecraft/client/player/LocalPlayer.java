/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client.player;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    /** Shows a line in chat; the console host prints its text and the link it opens. */
    public void m_5661_(Component message, boolean actionBar) {
        String link = message.link();
        Main.print("chat", message.getString() + (link == null ? "" : " -> " + link));
    }
}
