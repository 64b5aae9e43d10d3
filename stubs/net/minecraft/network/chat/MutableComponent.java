/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = new Style();

    MutableComponent(String text) {
        this.text = text;
    }

    /**
     * The format is dropped here because this stub's Style ignores it, unlike Minecraft, where
     * withStyle applies the colour or decoration to the style.
     */
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_130938_(s -> s.m_131140_(format));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** Appends a part. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public String link() {
        if (style.click != null && style.click.action() == ClickEvent.Action.OPEN_URL) {
            return style.click.value();
        }
        return siblings.stream().map(Component::link).filter(l -> l != null).findFirst().orElse(null);
    }
}
