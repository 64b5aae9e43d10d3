/*
 * Stand-in for the host (Minecraft 1.20.1 + Forge), not the real game: a console host that loads
 * clientlogin, plays the player's and the server's part from commands on standard input and prints
 * what the mod does. Commands, one a line:
 *   join <address> | local | recv <json> | press <label> | esc | leave
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.mcproject.clientlogin.ClientLoginMod;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Unlike the game's own entry class, which parses launch options and opens the game window, this
 * host builds a bare Minecraft object, loads the mod itself and then acts only on text commands,
 * printing the results.
 */
public final class Main {
    private static Consumer<String> output = System.out::println;

    private final Minecraft minecraft;
    private final Deque<Runnable> mainThread = new ArrayDeque<>();
    private Connection connection;

    /** Starts the host in a game folder and loads the mod, as Forge does. */
    public Main(Path gameDir, boolean dedicatedServer, Consumer<String> out) throws IOException {
        output = out;
        FMLEnvironment.dist = dedicatedServer ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FMLPaths.setGameDir(gameDir);
        MinecraftForge.EVENT_BUS.clear();
        NetworkRegistry.channels().clear();
        minecraft = new Minecraft(gameDir.toFile());
        String version = modsToml("version");
        ModList.get().register(new ModContainer(modsToml("modId"),
                () -> new DefaultArtifactVersion(version)));
        new ClientLoginMod();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        boolean server = Arrays.asList(args).contains("--server");
        // The game folder is the first argument that does not start with "--", or "run"; the
        // game's own entry class takes it from a --gameDir option instead.
        String dir = Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst().orElse("run");
        Main host = new Main(Path.of(dir), server, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.command(line.strip());
        }
    }

    /** Runs one command. */
    public void command(String line) {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        if (FMLEnvironment.dist != Dist.CLIENT && !line.isEmpty()) {
            print("host", "a dedicated server has no player");
            return;
        }
        switch (parts[0]) {
            case "join" -> join(new ServerData(arg), false);
            case "local" -> join(null, true);
            case "recv" -> receive(arg.getBytes(StandardCharsets.UTF_8));
            case "press" -> press(arg);
            case "esc" -> {
                Screen screen = minecraft.f_91080_;
                if (screen != null && screen.m_7043_()) {
                    screen.m_7379_();
                }
            }
            case "leave" -> {
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
                minecraft.leaveWorld();
                connection = null;
            }
            case "" -> { }
            default -> print("host", "unknown command: " + parts[0]);
        }
    }

    private void join(ServerData server, boolean local) {
        minecraft.enterWorld(server, local);
        // The server of this host has the mod: it announces every channel the client registered.
        connection = new Connection(new HashSet<>(NetworkRegistry.channels().keySet()));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
    }

    /** A payload from the server on mcproject:login; queued work runs after the handlers. */
    private void receive(byte[] payload) {
        NetworkEvent.Context context = new NetworkEvent.Context(mainThread::add);
        EventNetworkChannel channel = NetworkRegistry.channels().get(new ResourceLocation("mcproject", "login"));
        if (channel != null) {
            channel.deliver(new NetworkEvent.ServerCustomPayloadEvent(
                    new FriendlyByteBuf(Unpooled.wrappedBuffer(payload)), context));
        }
        while (!mainThread.isEmpty()) {
            mainThread.poll().run();
        }
    }

    private void press(String label) {
        Screen screen = minecraft.f_91080_;
        Button button = screen == null ? null : screen.buttons.stream()
                .filter(b -> b.label().equals(label)).findFirst().orElse(null);
        if (button == null) {
            print("host", "no button: " + label);
            return;
        }
        button.press();
        if (minecraft.f_91080_ == screen) {
            printScreen(screen);
        }
    }

    public static void printScreen(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0);
        print("screen", String.join(" | ", graphics.lines));
    }

    public static void print(String tag, String text) {
        output.accept(tag + ": " + text);
    }

    private static String modsToml(String key) throws IOException {
        try (InputStream in = Main.class.getResourceAsStream("/META-INF/mods.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("(?m)^" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
            if (!m.find()) {
                throw new IOException("mods.toml has no " + key);
            }
            return m.group(1);
        }
    }
}
