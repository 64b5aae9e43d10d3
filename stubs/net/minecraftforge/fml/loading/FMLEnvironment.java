/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before mods are constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
