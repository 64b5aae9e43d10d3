/*
 * Wires a LoginSession into the game's events and network. init registers one channel and binds
 * the payload and connect/disconnect listeners to a single LoginClient, so all of them share its
 * session field. Connecting creates a fresh session over the key store in the config dir and calls
 * ready. Server payloads are copied and handed to that session on the game thread. The session
 * answers through send, showLogin and closeLogin, and disconnecting drops it and closes any
 * LoginScreen.
 */
package dev.mcproject.clientlogin;

import dev.mcproject.clientlogin.shaded.core.login.client.LoginMessages;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

/**
 * Forge glue around the {@link LoginSession} core.
 *
 * <p>This class only forwards events and owns the Minecraft-specific parts - the
 * game's config dir, the chat message with a clickable link and the login screen.
 */
public final class LoginClient implements LoginSession.Client {
    /** Custom payload channel for the login messages. */
    static final ResourceLocation CHANNEL = new ResourceLocation("mcproject", "login");

    /** Channel protocol version; a missing channel is accepted on either side. */
    private static final String PROTOCOL = "1";
    /**
     * Upper bound in characters for deviceName's result; a 70-character name keeps only its first
     * 64.
     */
    private static final int MAX_NAME = 64;

    private final EventNetworkChannel channel;
    private final String modVersion;
    /**
     * Null before the first connection, after logout and when m_91091_() is true; queued payload
     * work checks it, so messages arriving without a session are dropped.
     */
    private LoginSession session;

    private LoginClient(EventNetworkChannel channel, String modVersion) {
        this.channel = channel;
        this.modVersion = modVersion;
    }

    /** Registers the channel and the Forge event listeners. Called only on the client. */
    static void init(String modVersion) {
        // acceptMissingOr on both sides means a peer without this channel is still accepted, so
        // joining such a server is not refused.
        EventNetworkChannel channel = NetworkRegistry.ChannelBuilder.named(CHANNEL)
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
                .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
                .eventNetworkChannel();
        // One instance serves every listener below, so events and payload handling read and
        // replace the same session.
        LoginClient client = new LoginClient(channel, modVersion);
        channel.addListener(client::onServerPayload);
        MinecraftForge.EVENT_BUS.addListener(client::onLoggingIn);
        MinecraftForge.EVENT_BUS.addListener(client::onLoggingOut);
        LoginSession.LOGGER.info("clientlogin {}: канал {}", modVersion, CHANNEL);
    }

    // ----- Forge events --------------------------------------------------------------

    public void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft mc = Minecraft.m_91087_();
        // In this case the old session is cleared and no new one is made, so later payloads are
        // ignored.
        if (mc.m_91091_()) {
            session = null;
            return;
        }
        // Only logged; the session is still created and ready is still called.
        if (!channel.isRemotePresent(event.getConnection())) {
            // The server does not announce the channel.
            LoginSession.LOGGER.debug("Вход через сайт: у сервера нет канала {}", CHANNEL);
        }
        ServerData server = mc.m_91089_();
        Path config = FMLPaths.CONFIGDIR.get();
        // A null server gives the session a null address instead of failing.
        session = new LoginSession(KeyPaths.store(config),
                server == null ? null : server.f_105363_, deviceName(mc), this);
        // ready receives the mod version and the pack info read from the same config dir as the
        // key store.
        session.ready(modVersion, PackInfo.read(config));
    }

    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        session = null;
        closeLogin(); // do not leave an authorization screen over the menu
    }

    public void onServerPayload(NetworkEvent.ServerCustomPayloadEvent event) {
        NetworkEvent.Context context = event.getSource().get();
        // Marked handled before the size check, so oversized messages are consumed too.
        context.setPacketHandled(true);

        FriendlyByteBuf buf = event.getPayload();
        int size = buf.readableBytes();
        // Checked before allocating, so a large payload never costs an array of its size.
        if (size > LoginMessages.MAX_BYTES) { // ignore oversized messages
            LoginSession.LOGGER.warn("Вход через сайт: сообщение сервера больше {} байт: {}",
                    LoginMessages.MAX_BYTES, size);
            return;
        }

        byte[] bytes = new byte[size];
        // Absolute getBytes leaves the reader index alone; the copy gives the queued task its own
        // array instead of the event's buffer.
        buf.getBytes(buf.readerIndex(), bytes);

        // Runs later on the game thread and reads session only then, so a logout in between drops
        // the message.
        context.enqueueWork(() -> {
            if (session != null) {
                session.receive(bytes);
            }
        });
    }

    // ----- LoginSession.Client -------------------------------------------------------

    @Override
    public void send(byte[] message) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Without a connection the message is silently dropped.
        if (connection == null) {
            return;
        }
        // wrappedBuffer wraps the array without copying, so the caller must not change it
        // afterwards.
        connection.m_104955_(new ServerboundCustomPayloadPacket(CHANNEL,
                new FriendlyByteBuf(Unpooled.wrappedBuffer(message))));
    }

    @Override
    public void showLogin(String url, String code) {
        // The browser is tried first; the screen and, if a player exists, the chat link still
        // appear if it fails, giving a manual fallback.
        Browser.open(url);
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new LoginScreen(url, code));
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(chatLink(url, code), false);
        }
    }

    @Override
    public void closeLogin() {
        Minecraft mc = Minecraft.m_91087_();
        // Only our own screen is closed, so whatever other screen is open stays.
        if (mc.f_91080_ instanceof LoginScreen) {
            mc.m_91152_(null);
        }
    }

    // ----- chat -----------------------------------------------------------------------

    /** Chat line with a clickable link to the login page and, if given, the code. */
    static Component chatLink(String url, String code) {
        MutableComponent link = Component.m_237113_(url).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Открыть страницу входа"))));
        MutableComponent line = Component.m_237113_("Страница входа: ")
                .m_130940_(ChatFormatting.GREEN).m_7220_(link);
        // With a null code the line ends right after the link.
        if (code != null) {
            line.m_7220_(Component.m_237113_(" - код ").m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(code).m_130940_(ChatFormatting.WHITE));
        }
        return line;
    }

    /** The name the user recognises their session by: "Linux · instance". */
    private static String deviceName(Minecraft mc) {
        String os = System.getProperty("os.name", "Компьютер");
        // Last element of f_91069_'s absolute normalized path; getFileName returns null for a
        // root, and then only the OS name is used.
        Path folder = mc.f_91069_.toPath().toAbsolutePath().normalize().getFileName();
        String name = folder == null ? os : os + " · " + folder;
        return name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
    }
}
