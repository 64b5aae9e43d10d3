package dev.mcproject.clientlogin;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Entry point of the mod.
 *
 * <p>On a dedicated server it does nothing, so {@link LoginClient} and the client-only
 * classes it refers to are touched only on the physical client.
 */
@Mod(ClientLoginMod.MOD_ID)
public final class ClientLoginMod {
    public static final String MOD_ID = "clientlogin";

    public ClientLoginMod() {
        // Returning before LoginClient is referenced keeps it and the client-only classes unloaded
        // on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            LoginSession.LOGGER.info("clientlogin - клиентский мод; на сервере он ничего не делает");
            return;
        }
        // Falls back to "0" when no mod container has this id.
        String version = ModList.get().getModContainerById(MOD_ID)
                .map(mod -> mod.getModInfo().getVersion().toString()).orElse("0");
        LoginClient.init(version);
    }
}
