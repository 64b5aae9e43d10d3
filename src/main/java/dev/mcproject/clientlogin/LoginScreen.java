/*
 * Screen shown while a browser login is pending: it draws a title, two instruction lines and, if
 * present, the code, plus three buttons. One reopens the page through Browser, one copies the link
 * to the clipboard, one hides the screen. The url and code are fixed at construction, so a new
 * login needs a new screen.
 */
package dev.mcproject.clientlogin;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown while the user confirms the login in the browser. {@code Esc} does not
 * close it; the hide button does.
 */
final class LoginScreen extends Screen {
    private final String url;
    private final String code;

    LoginScreen(String url, String code) {
        super(Component.m_237113_("Вход через сайт"));
        this.url = url;
        this.code = code;
    }

    @Override
    protected void m_7856_() {
        // Buttons sit just below the vertical centre: a 200-wide open button, then a row of two
        // 98-wide buttons with a 4-pixel gap, 24 pixels lower.
        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 2 + 10;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Открыть страницу входа"),
                        button -> Browser.open(url))
                .m_252987_(centerX - 100, y, 200, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Скопировать ссылку"),
                        button -> {
                            // The label change is the only feedback; nothing here changes it back.
                            this.f_96541_.f_91068_.m_90911_(url);
                            button.m_93666_(Component.m_237113_("Скопировано"));
                        })
                .m_252987_(centerX - 100, y + 24, 98, 20)
                .m_253136_());
        // Closes only this screen.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Скрыть"), button -> m_7379_())
                .m_252987_(centerX + 2, y + 24, 98, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, so the text and the buttons drawn by super appear on top of it.
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // Text starts 60 above centre; the code row at y + 48 ends above the buttons at centre +
        // 10.
        int y = this.f_96544_ / 2 - 60;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Вход через сайт")
                .m_130940_(ChatFormatting.BOLD), centerX, y, 0xFFFFFF);
        guiGraphics.m_280137_(this.f_96547_,
                "Страница входа открыта в браузере: войдите через Яндекс ID", centerX, y + 18, 0xDDDDDD);
        guiGraphics.m_280137_(this.f_96547_,
                "и подтвердите вход. Не видно браузера - нажмите кнопку ниже.", centerX, y + 30, 0xDDDDDD);
        if (code != null) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Код: ")
                    .m_7220_(Component.m_237113_(code).m_130940_(ChatFormatting.YELLOW)), centerX, y + 48, 0xFFFFFF);
        }
        // Called last so the buttons are drawn over the text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** {@code Esc} does not close this screen. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
