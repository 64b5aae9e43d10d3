/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    ClickEvent click;

    public Style m_131140_(ChatFormatting format) {
        return this;
    }

    /** Underlined. */
    public Style m_131162_(Boolean underlined) {
        return this;
    }

    public Style m_131142_(ClickEvent click) {
        this.click = click;
        return this;
    }

    public Style m_131144_(HoverEvent hover) {
        return this;
    }
}
