package dev.mcproject.clientlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mcproject.clientlogin.shaded.core.login.Jose;
import dev.mcproject.clientlogin.shaded.core.login.client.DeviceKey;
import dev.mcproject.clientlogin.shaded.core.login.client.KeyStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client mod, driven through the stand-in host as a player and a server would. */
class ClientLoginTest {
    static final String AUD = "https://site.example/oauth/token";
    static final String LINK = "https://site.example/device?user_code=WDJB";

    @TempDir
    Path game;
    final List<String> out = new ArrayList<>();
    Main host;

    @BeforeEach
    void start() throws Exception {
        host = new Main(game, false, out::add);
    }

    static String hello(String nick) {
        return "recv {\"type\":\"hello\",\"v\":1,\"nick\":\"" + nick + "\",\"aud\":\"" + AUD
                + "\",\"challenge\":\"c1\",\"now\":1700000000}";
    }

    /** The payloads the mod sent since the last call, as JSON. */
    List<JsonObject> sent() {
        List<JsonObject> result = new ArrayList<>();
        out.stream().filter(l -> l.startsWith("send: mcproject:login "))
                .forEach(l -> result.add(JsonParser.parseString(l.substring(22)).getAsJsonObject()));
        out.clear();
        return result;
    }

    KeyStore keys() {
        return KeyPaths.store(game.resolve("config"));
    }

    void run(String... commands) {
        for (String c : commands) {
            host.command(c);
        }
    }

    @Test
    void loadsOnClientOnly() throws Exception {
        assertTrue(NetworkRegistry.channels().containsKey(LoginClient.CHANNEL));
        run("join play.example");
        assertEquals("1.0.0", sent().get(0).get("mod").getAsString()); // version from mods.toml

        new Main(game, true, out::add);
        assertTrue(NetworkRegistry.channels().isEmpty());
    }

    @Test
    void joinSendsReadyWithValidPackOnly() throws Exception {
        Files.createDirectories(game.resolve("config/mcproject"));
        Files.writeString(game.resolve("config/mcproject/pack.json"), "{\"id\":\"main\",\"version\":\"7\"}");
        run("join play.example");
        JsonObject ready = sent().get(0);
        assertEquals("ready", ready.get("type").getAsString());
        assertEquals("{\"id\":\"main\",\"version\":\"7\"}", ready.get("pack").toString());

        Files.writeString(game.resolve("config/mcproject/pack.json"), "{\"id\":\"main\",\"version\":7}");
        run("leave", "join play.example");
        assertFalse(sent().get(0).has("pack"));

        run("leave", "local", hello("Steve"));
        assertEquals(List.of(), sent());
    }

    @Test
    void helloAnsweredWithStoredKeyOrStart() throws Exception {
        DeviceKey key = DeviceKey.generate();
        keys().save("play.example", "Steve", key, "pc", Instant.now());
        run("join play.example", hello("Steve"));
        JsonObject device = sent().get(1);
        assertEquals("device", device.get("type").getAsString());
        assertEquals(key.kid(), device.get("kid").getAsString());
        Jose.Jws jws = Jose.parse(device.get("assertion").getAsString());
        assertTrue(jws.verify(Jose.publicKey(key.publicJwk())));
        assertEquals("c1", jws.payload().get("chl").getAsString());

        run(hello("Alex"));
        JsonObject start = sent().get(0);
        assertEquals("start", start.get("type").getAsString());
        assertEquals("EC", start.getAsJsonObject("jwk").get("kty").getAsString());
        assertTrue(start.get("name").getAsString().startsWith(System.getProperty("os.name")));
    }

    @Test
    void openShowsLoginUnderSiteOriginOnly() {
        run("join play.example", hello("Steve"), "recv {\"type\":\"open\",\"v\":1,\"url\":\"" + LINK + "\",\"code\":\"WDJB\"}");
        assertTrue(out.contains("browser: " + LINK));
        assertTrue(out.contains("screen: Вход через сайт | Страница входа открыта в браузере: войдите через Яндекс ID"
                + " | и подтвердите вход. Не видно браузера - нажмите кнопку ниже. | Код: WDJB"
                + " | [Открыть страницу входа] | [Скопировать ссылку] | [Скрыть]"), out.toString());
        assertTrue(out.contains("chat: Страница входа: " + LINK + " - код WDJB -> " + LINK));

        out.clear();
        run("recv {\"type\":\"open\",\"v\":1,\"url\":\"https://site.example.evil/x\"}",
                "recv {\"type\":\"open\",\"v\":1,\"url\":\"http://site.example/x\"}");
        assertEquals(List.of(), out);
    }

    @Test
    void loginScreenButtonsAndEsc() {
        run("join play.example", hello("Steve"), "recv {\"type\":\"open\",\"v\":1,\"url\":\"" + LINK + "\"}");
        out.clear();
        run("press Открыть страницу входа");
        assertEquals("browser: " + LINK, out.get(0));
        run("press Скопировать ссылку");
        assertTrue(out.contains("clipboard: " + LINK));
        assertTrue(out.get(out.size() - 1).endsWith("[Открыть страницу входа] | [Скопировано] | [Скрыть]"));
        out.clear();
        run("esc");
        assertEquals(List.of(), out);
        run("press Скрыть");
        assertEquals(List.of("screen: closed"), out);
    }

    @Test
    void resultSavesCopiesOrDropsTheKey() throws Exception {
        run("join play.example", hello("Steve"));
        JsonObject jwk = sent().get(1).getAsJsonObject("jwk");
        run("recv {\"type\":\"open\",\"v\":1,\"url\":\"" + LINK + "\"}",
                "recv {\"type\":\"result\",\"v\":1,\"ok\":true,\"remembered\":true}");
        assertEquals("screen: closed", out.get(out.size() - 1));
        assertEquals(jwk, keys().load("play.example", "Steve").orElseThrow().key().publicJwk());

        // A grouped address signs in with that key and gets its own copy.
        Files.writeString(game.resolve("config/mcproject-login/servers.json"),
                "{\"servers\":[[\"play.example\",\"mirror.example\"]]}");
        String kid = keys().load("play.example", "Steve").orElseThrow().kid();
        run("leave", "join mirror.example", hello("Steve"));
        assertEquals(kid, sent().get(1).get("kid").getAsString());
        run("recv {\"type\":\"result\",\"v\":1,\"ok\":true}");
        assertEquals(kid, keys().load("mirror.example", "Steve").orElseThrow().kid());

        // Revoked on its own address: deleted, and a new start goes out.
        run("recv {\"type\":\"result\",\"v\":1,\"ok\":false,\"reason\":\"revoked\"}");
        assertTrue(keys().load("mirror.example", "Steve").isEmpty());
        assertEquals("start", sent().get(0).get("type").getAsString());
    }

    @Test
    void revokedKeyOfGroupedAddressIsOnlyRejectedHere() throws Exception {
        keys().save("play.example", "Steve", DeviceKey.generate(), "pc", Instant.now());
        Files.writeString(game.resolve("config/mcproject-login/servers.json"),
                "{\"servers\":[[\"play.example\",\"mirror.example\"]]}");
        run("join mirror.example", hello("Steve"),
                "recv {\"type\":\"result\",\"v\":1,\"ok\":false,\"reason\":\"revoked\"}");
        assertEquals("start", sent().get(2).get("type").getAsString());
        assertTrue(keys().find("mirror.example", "Steve").isEmpty());
        assertTrue(keys().load("play.example", "Steve").isPresent());
    }

    @Test
    void leaveClosesOnlyTheLoginScreen() {
        run("join play.example", hello("Steve"), "recv {\"type\":\"open\",\"v\":1,\"url\":\"" + LINK + "\"}");
        out.clear();
        run("leave");
        assertEquals(List.of("screen: closed"), out);
        run("recv {\"type\":\"open\",\"v\":1,\"url\":\"" + LINK + "\"}");
        assertEquals(List.of("screen: closed"), out); // no session: ignored

        Minecraft.m_91087_().m_91152_(new Screen(Component.m_237113_("Menu")) {});
        out.clear();
        run("join play.example", "leave");
        assertTrue(Minecraft.m_91087_().f_91080_ != null);
    }

    @Test
    void brokenFramesAreDropped() {
        run("join play.example");
        sent();
        String hello = hello("Steve");
        String padded = hello.substring(0, hello.length() - 1) + ",\"pad\":\"";
        int room = 4096 - (padded.length() - "recv ".length()) - 2;
        run(padded + "x".repeat(room + 1) + "\"}"); // 4097 bytes
        run("recv not json", "recv [1]", "recv {\"v\":1}",
                hello.replace("\"v\":1", "\"v\":2"), hello.replace("\"challenge\":\"c1\",", ""),
                hello.replace("1700000000", "-5"));
        assertEquals(List.of(), sent());
        run(padded + "x".repeat(room) + "\"}"); // exactly 4096 bytes
        assertEquals("start", sent().get(0).get("type").getAsString());
    }

    @Test
    void unsafeSiteOriginsRefuseEveryLink() {
        for (String aud : List.of("javascript://site.example/oauth/token", "https://u@site.example/oauth/token",
                "https://site.example/?q/oauth/token", "https://site.example/oauth/tokens")) {
            assertEquals(null, LoginSession.siteOrigin(aud), aud);
        }
        String origin = LoginSession.siteOrigin("http://site.example/oauth/token");
        assertTrue(LoginSession.acceptsLink(origin, "http://site.example/device"));
        assertFalse(LoginSession.acceptsLink(origin, "http://site.example:8080/device"));
        assertFalse(LoginSession.acceptsLink(origin, "http://site.example.evil/device"));
        assertFalse(LoginSession.acceptsLink(null, "http://site.example/device"));
    }
}
