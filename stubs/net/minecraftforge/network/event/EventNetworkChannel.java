/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraftforge.network.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final ResourceLocation name;
    private final List<Consumer<NetworkEvent.ServerCustomPayloadEvent>> listeners = new ArrayList<>();

    public EventNetworkChannel(ResourceLocation name) {
        this.name = name;
    }

    public void addListener(Consumer<NetworkEvent.ServerCustomPayloadEvent> listener) {
        listeners.add(listener);
    }

    /** Whether the server announced this channel. */
    public boolean isRemotePresent(Connection connection) {
        return connection.remoteChannels().contains(name);
    }

    /** The host hands a payload the server sent to the listeners. */
    public void deliver(NetworkEvent.ServerCustomPayloadEvent event) {
        listeners.forEach(l -> l.accept(event));
    }
}
