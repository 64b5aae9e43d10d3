/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Draws nothing: it keeps the text lines, for the console host to print. */
public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    /** Centred text. */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        lines.add(text.getString());
    }

    /** Centred text. */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        lines.add(text);
    }
}
