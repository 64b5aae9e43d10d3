/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraft.network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The connection to a server, with the channels that server announced. */
public record Connection(Set<ResourceLocation> remoteChannels) {
}
