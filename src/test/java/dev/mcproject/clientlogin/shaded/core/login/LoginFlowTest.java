/*
 * Tests the server side of the site login end to end against in-memory fakes. Player records what
 * LoginFlow sends, chats and kicks; Tasks runs async and main-thread work inline and holds delayed
 * work until a test releases it by its exact delay. Site answers the HTTP calls of SiteClient and
 * Jwks, records forms and signs id tokens with its own key. A player joins, sends ready and gets a
 * hello with audience, challenge and time, then redeems a device key with a signed assertion or
 * takes the browser path, which is polled until a token or an error arrives.
 */
package dev.mcproject.clientlogin.shaded.core.login;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.mcproject.clientlogin.shaded.core.login.client.Assertion;
import dev.mcproject.clientlogin.shaded.core.login.client.DeviceKey;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The server side of the site login, with the site played by {@link Site}. */
class LoginFlowTest {

    /**
     * Every clock is fixed at this instant, so the token and assertion times below are exact.
     */
    static final Instant NOW = Instant.ofEpochSecond(1_700_000_000L);
    static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);
    static final Logger LOG = Logger.getLogger("login-test");
    static final Map<String, String> ENV = Map.of("SITE_URL", "https://site.test/",
            "SITE_ISSUER", "https://site.test/", "SITE_CLIENT_ID", "mc", "SITE_CLIENT_SECRET", "s:cret");
    /**
     * The default device authorization answer: code ABCD, 180 seconds to live and a 5-second poll
     * interval.
     */
    static final Http.Response OPEN = json(200, "{\"device_code\":\"dc\",\"user_code\":\"ABCD\","
            + "\"verification_uri_complete\":\"https://site.test/device?c=ABCD\",\"expires_in\":180,\"interval\":5}");

    Site site;
    Tasks tasks = new Tasks();
    Set<UUID> admitted = new HashSet<>();
    SiteSettings settings;
    LoginFlow flow;
    /**
     * Counts issued challenges, so the supplier hands out chl-1, chl-2 and so on.
     */
    int challenges;

    @BeforeEach
    void setUp() throws Exception {
        site = new Site();
        // Any warning from this complete environment fails the test.
        settings = SiteSettings.fromEnvironment(ENV::get, w -> fail(w)).orElseThrow();
        SiteClient client = new SiteClient(settings, site);
        IdTokenVerifier verifier = new IdTokenVerifier(settings.issuer(), settings.clientId(),
                new Jwks(client::jwks, CLOCK, LOG), CLOCK);
        LoginFlow.Auth auth = new LoginFlow.Auth() {
            public boolean authenticated(LoginFlow.Connection p) {
                return admitted.contains(p.id());
            }

            public void admit(LoginFlow.Connection p) {
                admitted.add(p.id());
            }
        };
        // The challenge supplier and pack URL given here reappear in the hello messages and in the
        // hint for players without the mod.
        flow = new LoginFlow(client, verifier, auth, tasks, CLOCK, () -> "chl-" + ++challenges,
                "https://site.test/pack", LOG);
    }

    @Test
    void browserLoginAdmitsAndRemembersTheDevice() throws Exception {
        Player p = joinReady("Steve");
        JsonObject hello = p.last();
        assertEquals("hello", hello.get("type").getAsString());
        // The audience is the site's token endpoint under the configured URL.
        assertEquals("https://site.test/oauth/token", hello.get("aud").getAsString());
        assertEquals(NOW.getEpochSecond(), hello.get("now").getAsLong());

        DeviceKey key = DeviceKey.generate();
        // Two poll answers in turn: pending first, then an id token that reports the device as
        // remembered.
        site.polls.add(error(400, "authorization_pending"));
        site.polls.add(json(200, "{\"id_token\":\"" + site.idToken(site.claims("Steve"))
                + "\",\"device_remembered\":true,\"device_kid\":\"" + key.kid() + "\"}"));
        JsonObject start = msg("start", "name", "Laptop");
        start.add("jwk", key.publicJwk());
        flow.message(p, bytes(start));

        // The first form is the device authorization request, carrying the nick as login hint plus
        // the device's public key and name.
        Map<String, String> form = site.forms.get(0);
        assertEquals("Steve", form.get("login_hint"));
        assertEquals(key.publicJwk(), JsonParser.parseString(form.get("device_jwk")));
        assertEquals("Laptop", form.get("device_name"));
        // RFC 6749 2.3.1: the id and the secret are form-encoded before base64.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("mc:s%3Acret".getBytes()), site.authorization);
        assertEquals("https://site.test/device?c=ABCD", p.last().get("url").getAsString());
        assertEquals("ABCD", p.last().get("code").getAsString());

        // The link is repeated once the LINK_REPEAT delay passes, so two chat lines carry the
        // code.
        tasks.run(LoginFlow.LINK_REPEAT);
        assertEquals(2, p.chat.stream().filter(c -> c.contains("ABCD")).count());
        // Polls run at the 5-second interval: the first gets pending and schedules the next, and
        // the second gets the token.
        tasks.run(Duration.ofSeconds(5));
        assertFalse(admitted.contains(p.id), "pending keeps the player waiting");
        tasks.run(Duration.ofSeconds(5));
        assertTrue(admitted.contains(p.id));
        // forms holds the authorization request and then the two polls, so index 2 is the
        // successful poll.
        assertEquals(SiteClient.DEVICE_CODE_GRANT, site.forms.get(2).get("grant_type"));
        assertEquals("dc", site.forms.get(2).get("device_code"));
        assertTrue(p.last().get("ok").getAsBoolean());
        assertTrue(p.last().get("remembered").getAsBoolean());
        assertEquals(key.kid(), p.last().get("kid").getAsString());
        // After the result the player no longer waits and was never kicked.
        assertFalse(flow.waiting(p.id));
        assertNull(p.kicked);
    }

    @Test
    void deviceKeyIsRedeemedAndARevokedKeyLeavesTheBrowserOpen() throws Exception {
        DeviceKey key = DeviceKey.generate();
        // The site already knows the device key by its kid.
        site.devices.put(key.kid(), key.publicJwk());
        Player p = joinReady("Alex");
        // The assertion is signed over the nick and the hello's audience, challenge and time, and
        // the flow redeems it through the JWT bearer grant without any browser.
        flow.message(p, bytes(msg("device", "kid", key.kid(), "assertion", assertion(key, "Alex", p.last(), 0))));
        assertEquals(SiteClient.JWT_BEARER_GRANT, site.forms.get(0).get("grant_type"));
        assertTrue(admitted.contains(p.id));
        assertTrue(p.last().get("remembered").getAsBoolean());
        assertEquals(key.kid(), p.last().get("kid").getAsString());

        // From now on the site answers this kid with invalid_grant described as revoked.
        site.revoked.add(key.kid());
        Player q = joinReady("Alex");
        flow.message(q, bytes(msg("device", "kid", key.kid(), "assertion", assertion(key, "Alex", q.last(), 0))));
        // A revoked key is reported but the player is not kicked, so the player can still start
        // the browser path, which answers with an open message.
        assertEquals("revoked", q.last().get("reason").getAsString());
        assertNull(q.kicked);
        assertTrue(q.chat.contains(LoginTexts.REVOKED));
        flow.message(q, bytes(msg("start")));
        assertEquals("open", q.last().get("type").getAsString());
    }

    @Test
    void staleOrForeignAssertionGoesToTheBrowserWithoutTheSite() throws Exception {
        DeviceKey key = DeviceKey.generate();
        site.devices.put(key.kid(), key.publicJwk());
        // Three bad assertions: one 120 seconds old, one for another nick, and one over a
        // challenge the flow never issued.
        for (int c = 0; c < 3; c++) {
            Player p = joinReady("Alex");
            JsonObject hello = p.last();
            String assertion = c == 0 ? assertion(key, "Alex", hello, -120)
                    : c == 1 ? assertion(key, "Eve", hello, 0)
                    : Assertion.sign(key, "Alex", hello.get("aud").getAsString(), "chl-other", NOW.getEpochSecond(), "j");
            // Cleared so that only this player's requests are counted.
            site.forms.clear();
            flow.message(p, bytes(msg("device", "kid", key.kid(), "assertion", assertion)));
            assertEquals("open", p.last().get("type").getAsString(), "case " + c);
            // The flow rejects each assertion itself and goes straight to device authorization,
            // the only form sent, without asking the site to redeem it.
            assertEquals(1, site.forms.size());
            assertEquals("Alex", site.forms.get(0).get("login_hint"));
        }
    }

    @Test
    void noModHintDeadlineAndSiteDownKick() {
        // This player never sends ready, as happens without the mod.
        Player idle = new Player("Idle");
        flow.join(idle);
        tasks.run(LoginFlow.NO_MOD_HINT_AFTER);
        // The hint contains the pack URL given to the flow.
        assertTrue(idle.chat.contains(LoginTexts.format(LoginTexts.NO_MOD, "https://site.test/pack")));
        // At the deadline the player is kicked as expired and still receives a result message.
        tasks.run(LoginFlow.DEADLINE);
        assertEquals(LoginTexts.EXPIRED, idle.kicked);
        assertEquals("expired", idle.last().get("reason").getAsString());

        // A null authorize answer makes the site throw IOException, which counts as the site being
        // down and kicks the player.
        Player down = browser(null);
        assertEquals("site_unavailable", down.last().get("reason").getAsString());
        assertEquals(LoginTexts.SITE_UNAVAILABLE, down.kicked);
    }

    @Test
    void siteAnswersAreTakenApart() {
        // 5xx and answers that are not JSON mean the site is down; a 4xx carries an OAuth error.
        assertEquals("site_unavailable", reason(browser(json(503, "{\"error\":\"x\"}"))));
        assertEquals("site_unavailable", reason(browser(json(200, "<html>"))));
        // invalid_client during authorization is a plain error and kicks the player with the error
        // text.
        Player refused = browser(error(400, "invalid_client"));
        assertEquals("error", reason(refused));
        assertEquals(LoginTexts.ERROR, refused.kicked);
        // These cases pass authorization and fail at the first poll: an empty 502, a 400 that is
        // not JSON and a 200 without id_token all mean site_unavailable.
        assertEquals("site_unavailable", reason(browser(OPEN, json(502, ""))));
        assertEquals("site_unavailable", reason(browser(OPEN, json(400, "Bad Request"))));
        assertEquals("site_unavailable", reason(browser(OPEN, json(200, "{\"device_remembered\":true}"))));
        assertEquals("denied", reason(browser(OPEN, error(400, "access_denied"))));
        // slow_down keeps polling with a 10-second delay instead of 5, and expired_token then ends
        // the login as expired; browser releases both delays, so either poll runs.
        assertEquals("expired", reason(browser(OPEN, error(400, "slow_down"), error(400, "expired_token"))));
        assertTrue(tasks.delays.contains(Duration.ofSeconds(10)), "slow_down lengthens the poll");
    }

    @Test
    void idTokenMustBeTheSitesForThisServerAndNick() throws Exception {
        JsonObject claims = site.claims("Bob");
        // A token for the joined nick passes, and a null reason means success.
        assertNull(reason(browser(OPEN, token(site.idToken(claims)))));
        // aud may also be an array, which is accepted when it holds the client id.
        claims.add("aud", JsonParser.parseString("[\"other\",\"mc\"]"));
        assertNull(reason(browser(OPEN, token(site.idToken(claims)))));

        JsonObject wrongIss = site.claims("Bob");
        wrongIss.addProperty("iss", "https://evil.test");
        JsonObject wrongAud = site.claims("Bob");
        wrongAud.addProperty("aud", "other");
        JsonObject expired = site.claims("Bob");
        expired.addProperty("exp", NOW.getEpochSecond() - 60);
        JsonObject future = site.claims("Bob");
        future.addProperty("iat", NOW.getEpochSecond() + 120);
        DeviceKey foreign = DeviceKey.generate();
        String good = site.idToken(site.claims("Bob"));
        String resigned = site.idToken(wrongAud);
        // This puts the signature of one token on the header and payload of another.
        String tampered = good.substring(0, good.lastIndexOf('.')) + resigned.substring(resigned.lastIndexOf('.'));
        // Each of these must fail: wrong issuer, wrong audience, expired a minute ago, issued two
        // minutes ahead, signed under the unknown kid k2, a swapped signature, and a two-part
        // string.
        for (String bad : List.of(site.idToken(wrongIss), site.idToken(wrongAud), site.idToken(expired),
                site.idToken(future), sign(foreign, "k2", site.claims("Bob")), tampered, "a.b")) {
            Player p = browser(OPEN, token(bad));
            assertEquals("error", reason(p), bad);
            assertFalse(admitted.contains(p.id));
        }
        // The token is for bob while the player joined as Bob, so the nick match is
        // case-sensitive.
        Player other = browser(OPEN, token(site.idToken(site.claims("bob"))));
        assertEquals("nick_mismatch", reason(other));
        assertEquals(LoginTexts.format(LoginTexts.NICK_MISMATCH, "Bob"), other.kicked);
        // Jwks is built fresh in setUp, so a single fetch has to serve the whole test, including
        // the lookup of k2.
        assertEquals(1, site.jwksFetches, "an unknown kid does not refetch the keys within a minute");
    }

    @Test
    void aKeySetWithoutAKeysArrayLoadsNoKey() {
        for (String body : List.of("{\"error\":\"server_error\"}", "{\"keys\":{}}")) {
            // A body without a keys array, whether an error or keys given as an object, yields no
            // key instead of throwing.
            assertNull(new Jwks(() -> body, CLOCK, LOG).key("k1"), body);
        }
    }

    @Test
    void settingsFromAnIncompleteEnvironmentSwitchTheLoginOff() {
        List<String> warnings = new ArrayList<>();
        // The blank SITE_ISSUER counts as missing alongside the absent secret, and the one warning
        // names both.
        Map<String, String> env = new HashMap<>(Map.of("SITE_URL", "https://site.test", "SITE_ISSUER", " ",
                "SITE_CLIENT_ID", "mc"));
        assertTrue(SiteSettings.fromEnvironment(env::get, warnings::add).isEmpty());
        assertEquals(List.of("вход через сайт выключен: не заданы SITE_ISSUER, SITE_CLIENT_SECRET"), warnings);
        // With all values present, an ftp URL is still refused, with a second warning that names
        // SITE_URL.
        env.putAll(Map.of("SITE_URL", "ftp://site.test", "SITE_ISSUER", "x", "SITE_CLIENT_SECRET", "s"));
        assertTrue(SiteSettings.fromEnvironment(env::get, warnings::add).isEmpty());
        assertTrue(warnings.get(1).contains("SITE_URL"));
    }

    // --- the players, the scheduler and the site ---

    Player joinReady(String nick) {
        // Joins and sends ready, so the player's last message is the hello.
        Player p = new Player(nick);
        flow.join(p);
        flow.message(p, bytes(msg("ready")));
        return p;
    }

    /** A fresh player takes the browser path against these site answers; all polls run. */
    Player browser(Http.Response authorize, Http.Response... polls) {
        // authorize answers the device authorization request, and polls queues the token
        // endpoint's answers in order.
        site.authorize = authorize;
        site.polls.addAll(List.of(polls));
        Player p = joinReady("Bob");
        flow.message(p, bytes(msg("start")));
        // Each poll is released at both the 5-second interval and the 10-second slow_down
        // interval, so every queued answer is used whatever delay the flow picked.
        for (int i = 0; i < polls.length; i++) {
            tasks.run(Duration.ofSeconds(5));
            tasks.run(Duration.ofSeconds(10));
        }
        return p;
    }

    /**
     * Asserts that the last message is a result and returns its reason, which is null on success.
     */
    static String reason(Player p) {
        JsonObject last = p.last();
        assertEquals("result", last.get("type").getAsString(), last.toString());
        return last.has("reason") ? last.get("reason").getAsString() : null;
    }

    /**
     * shift moves the assertion's time relative to the hello's and also makes the jti differ.
     */
    static String assertion(DeviceKey key, String nick, JsonObject hello, long shift) throws Exception {
        return Assertion.sign(key, nick, hello.get("aud").getAsString(), hello.get("challenge").getAsString(),
                hello.get("now").getAsLong() + shift, "jti-" + shift);
    }

    /**
     * Fields come in name and value pairs, so an odd count fails on fields[i + 1]; every message
     * carries the channel version.
     */
    static JsonObject msg(String type, String... fields) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("v", LoginChannel.VERSION);
        for (int i = 0; i < fields.length; i += 2) {
            json.addProperty(fields[i], fields[i + 1]);
        }
        return json;
    }

    static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Http.Response json(int status, String body) {
        return new Http.Response(status, body);
    }

    static Http.Response error(int status, String error) {
        return json(status, "{\"error\":\"" + error + "\"}");
    }

    static Http.Response token(String idToken) {
        return json(200, "{\"id_token\":\"" + idToken + "\"}");
    }

    /**
     * Builds a compact JWS with ES256 and the given kid, base64url-encoded without padding. The
     * P1363 format gives the fixed-length r and s that JWS expects instead of DER.
     */
    static String sign(DeviceKey key, String kid, JsonObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString(("{\"alg\":\"ES256\",\"kid\":\"" + kid + "\"}").getBytes())
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(key.privateKey());
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signer.sign());
    }

    /**
     * Records what the flow does to a connection: sent holds the parsed messages, chat the chat
     * lines and kicked the kick reason.
     */
    static final class Player implements LoginFlow.Connection {
        final UUID id = UUID.randomUUID();
        final String nick;
        final List<JsonObject> sent = new ArrayList<>();
        final List<String> chat = new ArrayList<>();
        String kicked;

        Player(String nick) {
            this.nick = nick;
        }

        /**
         * Throws if nothing has been sent yet.
         */
        JsonObject last() {
            return sent.get(sent.size() - 1);
        }

        public UUID id() {
            return id;
        }

        public String nick() {
            return nick;
        }

        public void send(byte[] data) {
            sent.add(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject());
        }

        public void chat(String message) {
            chat.add(message);
        }

        public void kick(String reason) {
            kicked = reason;
        }

        /**
         * A kicked player counts as offline.
         */
        public boolean online() {
            return kicked == null;
        }
    }

    /** Background and main-thread work run at once; delayed work waits for {@link #run}. */
    static final class Tasks implements LoginFlow.Tasks {
        /**
         * later holds pending delayed work, while delays records every delay ever requested, even
         * after its work has run.
         */
        final List<Map.Entry<Duration, Runnable>> later = new ArrayList<>();
        final List<Duration> delays = new ArrayList<>();

        public void async(Runnable work) {
            work.run();
        }

        public void main(Runnable work) {
            work.run();
        }

        public void later(Runnable work, Duration delay) {
            later.add(new AbstractMap.SimpleEntry<>(delay, work));
            delays.add(delay);
        }

        /**
         * Runs only the work due at exactly this delay. The due entries are taken out before
         * running, so anything they schedule, such as the next poll, waits for a later call.
         */
        void run(Duration delay) {
            List<Map.Entry<Duration, Runnable>> due = new ArrayList<>(later);
            due.removeIf(e -> !e.getKey().equals(delay));
            later.removeAll(due);
            due.forEach(e -> e.getValue().run());
        }
    }

    /** The site: its signing key, the device keys it remembers, the poll answers in turn. */
    static final class Site implements Http {
        /**
         * Signs id tokens as kid k1, and the key set answer publishes the public half.
         */
        final DeviceKey signing;
        final Map<String, JsonObject> devices = new HashMap<>();
        final Set<String> revoked = new HashSet<>();
        final Deque<Http.Response> polls = new ArrayDeque<>();
        final List<Map<String, String>> forms = new ArrayList<>();
        /**
         * Null makes device authorization fail with IOException.
         */
        Http.Response authorize = OPEN;
        String authorization;
        int jwksFetches;

        Site() throws Exception {
            signing = DeviceKey.generate();
        }

        JsonObject claims(String nick) {
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", "https://site.test");
            claims.addProperty("aud", "mc");
            claims.addProperty("sub", "user-" + nick);
            claims.addProperty("preferred_username", nick);
            claims.addProperty("iat", NOW.getEpochSecond());
            claims.addProperty("exp", NOW.getEpochSecond() + 300);
            return claims;
        }

        String idToken(JsonObject claims) throws Exception {
            return sign(signing, "k1", claims);
        }

        @Override
        public Http.Response get(String url) {
            // The only GET is the key set, and each one is counted.
            assertEquals("https://site.test/oauth/jwks", url);
            jwksFetches++;
            JsonObject jwk = signing.publicJwk();
            jwk.addProperty("kid", "k1");
            return json(200, "{\"keys\":[" + jwk + "]}");
        }

        @Override
        public Http.Response post(String url, Map<String, String> form, String authorization) throws IOException {
            forms.add(form);
            this.authorization = authorization;
            if (url.equals("https://site.test/oauth/device_authorization")) {
                if (authorize == null) {
                    throw new IOException("connection refused");
                }
                return authorize;
            }
            assertEquals("https://site.test/oauth/token", url);
            // Device-code polls take the next queued answer, and an empty queue throws
            // NoSuchElementException.
            if (SiteClient.DEVICE_CODE_GRANT.equals(form.get("grant_type"))) {
                return polls.remove();
            }
            // Any other token request is a JWT bearer grant. Its assertion must verify against a
            // known device key, and a revoked kid gets invalid_grant described as revoked.
            try {
                Jose.Jws jws = Jose.parse(form.get("assertion"));
                JsonObject jwk = devices.get(jws.kid());
                if (jwk == null || !jws.verify(Jose.publicKey(jwk))) {
                    return error(400, "invalid_grant");
                }
                if (revoked.contains(jws.kid())) {
                    return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"revoked\"}");
                }
                // The issued token's nick is the assertion's sub, and amr lists swk.
                JsonObject claims = claims(Jose.string(jws.payload(), "sub"));
                claims.add("amr", JsonParser.parseString("[\"swk\"]"));
                return token(idToken(claims));
            } catch (Exception e) {
                // Parse or signature errors fail the test instead of reaching the flow.
                throw new AssertionError(e);
            }
        }
    }
}
