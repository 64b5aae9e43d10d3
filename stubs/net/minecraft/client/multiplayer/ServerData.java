/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.client.multiplayer;

public class ServerData {
    /** The address the player typed. */
    public String f_105363_;

    public ServerData(String address) {
        this.f_105363_ = address;
    }
}
