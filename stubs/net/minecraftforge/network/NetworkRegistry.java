/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

public final class NetworkRegistry {
    /** Sent for a channel the other side does not have. */
    public static final String ABSENT = "ABSENT";
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    /** Accepts a peer without the channel, or one with this version. */
    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    /** The registered channels, by name (the host delivers payloads through them). */
    public static Map<ResourceLocation, EventNetworkChannel> channels() {
        return CHANNELS;
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public EventNetworkChannel eventNetworkChannel() {
            EventNetworkChannel channel = new EventNetworkChannel(name);
            CHANNELS.put(name, channel);
            return channel;
        }
    }
}
