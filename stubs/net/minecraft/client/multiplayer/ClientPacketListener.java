/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;

public class ClientPacketListener {
    /** Sends to the server; the console host prints custom payloads as UTF-8 text. */
    public void m_104955_(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket payload) {
            byte[] bytes = new byte[payload.data().readableBytes()];
            payload.data().getBytes(payload.data().readerIndex(), bytes);
            Main.print("send", payload.identifier() + " " + new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
