/*
 * Checks that the client key store reports a key pair whose files disagree or fail to parse as
 * absent instead of throwing. One test saves a key, loads it back through a differently written
 * address, verifies a signature and the kid, then breaks the .key or .json file in turn and
 * expects empty each time. The other test covers address groups from servers.json, rejecting a
 * kid, and a malformed groups file.
 */
package dev.mcproject.clientlogin.shaded.core.login.client;

import com.google.gson.JsonObject;
import dev.mcproject.clientlogin.shaded.core.login.Jose;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** Key files on the client that do not hold together count as no key. */
class KeyStoreTest {

    static final Instant NOW = Instant.parse("2024-05-01T12:00:00Z");

    @TempDir
    Path root;

    @Test
    void mismatchedOrBrokenKeyFilesAreNoKey() throws Exception {
        KeyStore store = new KeyStore(root);
        DeviceKey a = DeviceKey.generate();
        DeviceKey b = DeviceKey.generate();
        // The directory is the lowercased host and the port joined by an underscore, with 25565
        // added when save gets a bare host.
        Path key = root.resolve("play.example_25565/Steve.key");
        Path meta = root.resolve("play.example_25565/Steve.json");

        store.save("play.example", "Steve", a, "PC", NOW);
        KeyStore.Stored stored = store.load("Play.Example:25565", "Steve").orElseThrow();
        // The key read back from PKCS#8 signs what the stored public JWK verifies.
        String assertion = Assertion.sign(stored.key(), "Steve", "aud", "chl", 1000, "j");
        assertTrue(Jose.parse(assertion).verify(Jose.publicKey(a.publicJwk())));
        assertEquals(a.kid(), Jose.parse(assertion).kid());
        // The kid is the RFC 7638 thumbprint, as the site derives it from the same JWK.
        JsonObject jwk = a.publicJwk();
        String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + jwk.get("x").getAsString()
                + "\",\"y\":\"" + jwk.get("y").getAsString() + "\"}";
        // Rebuilds the thumbprint by hand: the required members in lexicographic order with no
        // whitespace, hashed with SHA-256, then base64url without padding.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8))), a.kid());

        // An overwrite cut short: the new key's json beside the old private key.
        byte[] oldKey = Files.readAllBytes(key);
        store.save("play.example", "Steve", b, "PC", NOW);
        Files.write(key, oldKey);
        assertTrue(store.load("play.example", "Steve").isEmpty());

        store.save("play.example", "Steve", a, "PC", NOW);
        // Only the kid in the metadata changes, so both files still parse but the metadata no
        // longer names the key beside it.
        Files.writeString(meta, Files.readString(meta).replace(a.kid(), b.kid()));
        assertTrue(store.load("play.example", "Steve").isEmpty(), "stored kid is not the key's");

        // Three bad private key files: non-PEM text, a PEM block with the wrong label, and a body
        // cut after 60 characters but closed with a proper end line.
        for (String broken : new String[] {"garbage", a.toPkcs8().replace("PRIVATE KEY", "PUBLIC KEY"),
                a.toPkcs8().substring(0, 60) + "\n-----END PRIVATE KEY-----\n"}) {
            store.save("play.example", "Steve", a, "PC", NOW);
            Files.writeString(key, broken);
            assertTrue(store.load("play.example", "Steve").isEmpty(), broken);
        }
        store.save("play.example", "Steve", a, "PC", NOW);
        // With truncated metadata JSON, find must also give empty rather than throw.
        Files.writeString(meta, "{\"kid\":");
        assertTrue(store.find("play.example", "Steve").isEmpty());
    }

    @Test
    void brokenServersFileOnlyLosesTheGroups() throws Exception {
        KeyStore store = new KeyStore(root);
        DeviceKey a = DeviceKey.generate();
        store.save("mc.example", "Steve", a, "PC", NOW);
        // Groups mc.example with alt.example, so a key saved under one is offered for the other
        // and marked as coming from another address.
        Files.writeString(root.resolve("servers.json"), "{\"servers\":[[\"mc.example\",\"alt.example\"]]}");
        assertTrue(store.find("alt.example:25565", "Steve").orElseThrow().fromOtherAddress("alt.example"));
        // A kid rejected for alt.example is no longer offered there.
        store.reject("alt.example", "Steve", a.kid());
        assertTrue(store.find("alt.example", "Steve").isEmpty());

        // The servers value is not an array of groups, so grouping is lost, yet the key saved
        // directly under mc.example is still found.
        Files.writeString(root.resolve("servers.json"), "{\"servers\":\"mc.example\"}");
        assertTrue(store.find("other.example", "Steve").isEmpty());
        assertEquals(a.kid(), store.find("mc.example", "Steve").orElseThrow().kid());
    }
}
