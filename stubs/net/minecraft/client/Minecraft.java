/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    /** The player, null outside a world. */
    public LocalPlayer f_91074_;
    /** The open screen. */
    public Screen f_91080_;
    /** The game folder. */
    public final File f_91069_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();

    private ServerData server;
    private ClientPacketListener connection;
    private boolean localServer;

    public Minecraft(File gameDir) {
        this.f_91069_ = gameDir;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Playing on a local, single-player server. */
    public boolean m_91091_() {
        return localServer;
    }

    public ServerData m_91089_() {
        return server;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Shows a screen; null closes it. */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen == null) {
            Main.print("screen", "closed");
            return;
        }
        screen.open(this, 427, 240);
        Main.printScreen(screen);
    }

    /** The player enters a world: a multiplayer server (ServerData given) or a local one. */
    public void enterWorld(ServerData server, boolean local) {
        this.server = server;
        this.localServer = local;
        this.connection = new ClientPacketListener();
        this.f_91074_ = new LocalPlayer();
    }

    public void leaveWorld() {
        server = null;
        connection = null;
        f_91074_ = null;
        localServer = false;
    }
}
