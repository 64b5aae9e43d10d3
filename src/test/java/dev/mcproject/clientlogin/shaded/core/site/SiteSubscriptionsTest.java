/*
 * Drives the site client through a scripted HTTP function. The function asserts the Basic
 * Authorization header, records each request and body, and pops the next queued answer, where
 * status 0 stands for a connection failure. The tests cover the subscription list sync with its
 * on-disk cache and ETag, and the write calls with the error codes SiteException carries. They
 * also cover asynchronous sync writes on a worker thread, the cabinet snapshot built from claims
 * and subscriptions, and reading the site config from environment variables.
 */
package dev.mcproject.clientlogin.shaded.core.site;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.mcproject.clientlogin.shaded.core.claims.Area;
import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimKind;
import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;
import dev.mcproject.clientlogin.shaded.core.subscription.Subscription;
import dev.mcproject.clientlogin.shaded.core.subscription.SubscriptionTier;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Subscriptions and the cabinet snapshot exchanged with the site, played by {@link #http}. */
class SiteSubscriptionsTest {

    /**
     * Serves as both the clock and the start of every record built by record(), which expires 30
     * days later.
     */
    static final Instant NOW = Instant.parse("2024-05-01T12:00:00Z");
    /**
     * SITE_URL is configured with a trailing slash, and the expected endpoints contain no doubled
     * slash.
     */
    static final String LIST = "https://site.test/internal/v1/subscriptions";

    @TempDir
    Path dir;

    /** What the site answers, in turn, and the requests it saw as "METHOD url If-None-Match". */
    final Deque<SiteHttp.Response> answers = new ArrayDeque<>();
    final List<String> requests = new ArrayList<>();
    /**
     * Request bodies are kept in the same order as requests, so an index in one matches the other.
     */
    final List<String> bodies = new ArrayList<>();
    final SiteHttp http = (method, url, body, headers) -> {
        // The configured secret is " pw " with spaces, so matching "srv:pw" here also asserts that
        // the config trims the secret.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("srv:pw".getBytes()),
                headers.get("Authorization"));
        requests.add(method + " " + url + " " + headers.get("If-None-Match"));
        bodies.add(body);
        // Answers are consumed first in, first out; a call with no queued answer makes remove()
        // throw and the test fails.
        SiteHttp.Response answer = answers.remove();
        // Status 0 is this test's marker for an outage and reaches the client as an IOException.
        if (answer.status() == 0) {
            throw new IOException("connection reset");
        }
        return answer;
    };
    /**
     * fromEnvironment takes a lookup function and an error sink; the sink fails the test, so a
     * config error breaks every test at setup.
     */
    final SiteClient client = new SiteClient(SiteConfig.fromEnvironment(Map.of("SITE_URL", "https://site.test/",
            "SITE_CLIENT_ID", "srv", "SITE_CLIENT_SECRET", " pw ")::get, e -> fail(e)).orElseThrow(), http);

    @Test
    void syncKeepsTheCacheAndHandsMergedListsToTheMainThread() throws Exception {
        List<Runnable> main = new ArrayList<>();
        List<List<SiteRecord>> sunk = new ArrayList<>();
        Path file = dir.resolve("site-subscriptions.json");
        SubscriptionSync sync = new SubscriptionSync(client, new SubscriptionCache(file), main::add, sunk::add, () -> NOW);
        answers.add(list("v1", record("Alice", "plus")));
        // fetch() does not call the sink directly; it queues a task on the main-thread executor,
        // here the main list, and the list arrives only once those tasks run.
        sync.fetch();
        assertTrue(sunk.isEmpty(), "the list reaches the game only on its main thread");
        main.forEach(Runnable::run);
        main.clear();
        assertEquals(List.of(record("Alice", "plus")), sunk.get(0));

        // After a restart the cache comes back and the next poll is conditional on its ETag.
        SubscriptionSync again = new SubscriptionSync(client, new SubscriptionCache(file), main::add, sunk::add, () -> NOW);
        // loadCache() returns true and the cached list reaches the sink without the main tasks
        // being run.
        assertTrue(again.loadCache());
        assertEquals(List.of(record("Alice", "plus")), sunk.get(1));
        // A 304 answer queues nothing for the main thread, so the sink is not called again.
        answers.add(new SiteHttp.Response(304, "", null));
        again.fetch();
        // The restarted sync sends the cached ETag v1 as If-None-Match.
        assertEquals("GET " + LIST + " v1", requests.get(1));
        assertTrue(main.isEmpty());

        // The new list replaces the cached one as given, including the changed case of ALICE, and
        // is saved together with its ETag v2.
        answers.add(list("v2", record("ALICE", "pro"), record("Bob", "plus")));
        again.fetch();
        main.forEach(Runnable::run);
        List<SiteRecord> merged = List.of(record("ALICE", "pro"), record("Bob", "plus"));
        assertEquals(merged, sunk.get(2));
        SubscriptionCache.Snapshot saved = new SubscriptionCache(file).load().orElseThrow();
        assertEquals("v2", saved.etag());
        assertEquals(merged, saved.items());

        // An item with only a nick makes the cache load throw, so loadCache() returns false and
        // the sink count stays at 3.
        Files.writeString(file, "{\"schemaVersion\":1,\"items\":[{\"nick\":\"x\"}]}");
        assertThrows(IOException.class, () -> new SubscriptionCache(file).load());
        assertFalse(new SubscriptionSync(client, new SubscriptionCache(file), main::add, sunk::add, () -> NOW).loadCache());
        assertEquals(3, sunk.size());
    }

    @Test
    void writesAreParsedAndRefusalsCarryTheSitesCode() throws Exception {
        answers.add(change("Bob Z", "extend", "3"));
        SiteChange given = client.give("Bob Z", SubscriptionTier.PRO, 30, "admin");
        // The space in the nick is encoded as '+' in the path, and no If-None-Match is sent on
        // writes.
        assertEquals("POST " + LIST + "/Bob+Z/give null", requests.get(0));
        JsonObject sent = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
        // The body is compared as text, so the field order matters: schemaVersion, by, tier in
        // lowercase, then days.
        assertEquals("{\"schemaVersion\":1,\"by\":\"admin\",\"tier\":\"pro\",\"days\":30}", sent.toString());
        assertEquals("extend", given.action());
        assertEquals(3, given.creditDays());
        assertEquals(record("Bob Z", "pro"), given.record());
        answers.add(change("Bob", "remove", "null"));
        // A null creditDays in the response is reported as -1.
        assertEquals(-1, client.remove("Bob", "admin").creditDays());

        // A JSON "error" field becomes the code; a body without it falls back to "http_" plus the
        // status.
        assertEquals("not_subscribed", code(() -> client.remove("Eve", "admin"), json(409, "{\"error\":\"not_subscribed\"}")));
        assertEquals("http_404", code(() -> client.remove("Eve", "admin"), json(404, "<h1>Not Found</h1>")));
        // A 200 answer missing record fields gives bad_response, schemaVersion 2 gives
        // unknown_schema, and an unknown tier "gold" gives bad_response.
        assertEquals("bad_response", code(() -> client.give("Eve", SubscriptionTier.PLUS, 1, "a"), json(200, "{\"nick\":\"Eve\"}")));
        assertEquals("unknown_schema", code(() -> client.subscriptions(null), json(200, "{\"schemaVersion\":2,\"items\":[]}")));
        assertEquals("bad_response", code(() -> client.subscriptions(null),
                json(200, "{\"schemaVersion\":1,\"items\":[" + record("Eve", "plus").toJson().toString().replace("plus", "gold") + "]}")));
        // putCabinet accepts only 204 here, so even a 200 is refused with http_200.
        assertEquals("http_200", code(() -> client.putCabinet("{}"), json(200, "{}")));
        assertEquals("too_large", code(() -> client.putCabinet("{}"), json(413, "{\"error\":\"too_large\"}")));
        answers.add(json(204, ""));
        client.putCabinet("{}");
        assertEquals("PUT https://site.test/internal/v1/servers/self/cabinet null", requests.get(requests.size() - 1));

        // Through the sync: success lands in the cache first, a refusal or an outage reaches the caller.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        List<String> outcome = new ArrayList<>();
        SubscriptionCache cache = new SubscriptionCache(dir.resolve("cache.json"));
        // The main executor runs tasks inline, and the single-threaded worker runs the sync's
        // calls in the order they are submitted.
        SubscriptionSync sync = new SubscriptionSync(client, cache, Runnable::run, list -> { }, () -> NOW, worker);
        // Four answers for three calls: the successful give is followed by one more request,
        // answered 304. The second give is refused with "limit", and remove meets the outage.
        answers.add(change("Kim", "give", "null"));
        answers.add(new SiteHttp.Response(304, "", null));
        answers.add(json(409, "{\"error\":\"limit\"}"));
        answers.add(new SiteHttp.Response(0, null, null));
        sync.give("Kim", SubscriptionTier.PLUS, 7, "admin", c -> outcome.add(c.action()), outcome::add);
        sync.give("Kim", SubscriptionTier.PLUS, 7, "admin", c -> outcome.add(c.action()), outcome::add);
        sync.remove("Kim", "admin", c -> outcome.add(c.action()), outcome::add);
        // shutdown() lets the queued calls finish, and awaitTermination waits for them before the
        // outcome is checked.
        worker.shutdown();
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of("give", "limit", SubscriptionSync.UNAVAILABLE), outcome);
        // The successful give is written to the cache even though the follow-up answer was 304;
        // the refusal and the outage leave the cache unchanged.
        assertEquals(List.of(record("Kim", "plus")), cache.load().orElseThrow().items());
    }

    @Test
    void cabinetSnapshotFromCollectedClaimsAndGraces() throws Exception {
        UUID owner = new UUID(1, 1);
        UUID mia = new UUID(2, 2);
        // This UUID has no name in the lookup, so its members entry shows the UUID's first eight
        // hex digits.
        UUID stranger = UUID.fromString("abcdef01-0000-0000-0000-000000000003");
        UUID zed = new UUID(4, 4);
        Area home = Area.of(DimensionKey.OVERWORLD, 0, 0, 15, 15);
        // Only claims 1 and 2 reach the snapshot: the spawn claim 3, the nether claim 4 and claim
        // 5 do not appear.
        List<Claim> claims = List.of(
                new Claim(2, ClaimKind.PLAYER, home, owner, List.of(mia, stranger), NOW, false, false),
                new Claim(1, ClaimKind.PLAYER, Area.of(DimensionKey.OVERWORLD, 100, 100, 120, 120), mia, List.of(), NOW, true, false),
                new Claim(3, ClaimKind.SPAWN, home, null, List.of(), NOW, false, false),
                new Claim(4, ClaimKind.PLAYER, Area.of(DimensionKey.THE_NETHER, 0, 0, 5, 5), owner, List.of(), NOW, false, false),
                new Claim(5, ClaimKind.PLAYER, Area.of(DimensionKey.OVERWORLD, 30_000_001, 0, 30_000_005, 5), owner, List.of(), NOW, false, false));
        Subscription ownerSub = new Subscription(owner, "Owner", SubscriptionTier.PRO, NOW, NOW.plus(Duration.ofDays(30)));
        Subscription zedSub = new Subscription(zed, "Zed", SubscriptionTier.PLUS, NOW.minus(Duration.ofDays(30)), NOW.minus(Duration.ofDays(1)));
        zedSub.setGraceDeadline(NOW.plus(Duration.ofDays(2)));

        // Arguments: time, season 3, claims, an overworld-only dimension filter, subscriptions,
        // and a name lookup that knows only mia. Owner and Zed have no name in the lookup but
        // appear under their subscription nicks.
        CabinetExport.Input input = CabinetExport.Input.collect(NOW, 3, claims, DimensionKey.OVERWORLD::equals,
                List.of(ownerSub, zedSub), uuid -> uuid.equals(mia) ? "Mia" : null);
        JsonObject snapshot = CabinetExport.snapshot(input);
        assertEquals(1, snapshot.get("schemaVersion").getAsInt());
        assertEquals(3, snapshot.get("season").getAsInt());
        List<String> players = new ArrayList<>();
        for (JsonElement player : snapshot.getAsJsonArray("players")) {
            StringBuilder line = new StringBuilder(player.getAsJsonObject().get("nick").getAsString());
            for (JsonElement claim : player.getAsJsonObject().getAsJsonArray("privates")) {
                line.append(' ').append(claim.getAsJsonObject().get("role").getAsString()).append(claim.getAsJsonObject().get("id"));
            }
            players.add(line + " " + player.getAsJsonObject().get("graceDeadline"));
        }
        // Zed owns no claims but is listed because of his grace deadline, NOW plus 2 days. Mia
        // owns claim 1 and is a member of claim 2.
        assertEquals(List.of("Mia owner1 member2 null", "Owner owner2 null", "Zed \"2024-05-03T12:00:00Z\""), players);
        JsonObject shared = snapshot.getAsJsonArray("players").get(1).getAsJsonObject().getAsJsonArray("privates").get(0).getAsJsonObject();
        // Members keep their order in the claim.
        assertEquals("[\"Mia\",\"abcdef01\"]", shared.get("members").toString());
        assertEquals("minecraft:overworld", shared.get("dim").getAsString());

        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        CabinetExport export = new CabinetExport(client, Runnable::run, () -> Optional.of(input), () -> NOW,
                worker, LogManager.getLogger("cabinet-test"));
        answers.add(json(204, ""));
        // send() returns true on 204 and posts exactly toJson(input) as the body; a 503 makes it
        // return false.
        assertTrue(export.send(input));
        assertEquals(CabinetExport.toJson(input), bodies.get(0));
        answers.add(json(503, ""));
        assertFalse(export.send(input));
        worker.shutdownNow();
    }

    @Test
    void siteConfigNeedsBothCredentialsAndAnHttpUrl() {
        List<String> errors = new ArrayList<>();
        // No variables at all is not an error.
        assertTrue(SiteConfig.fromEnvironment(Map.<String, String>of()::get, errors::add).isEmpty());
        assertTrue(errors.isEmpty(), "no site configured is the normal mode");
        assertTrue(SiteConfig.fromEnvironment(Map.of("SITE_URL", "https://s", "SITE_CLIENT_ID", "srv")::get, errors::add).isEmpty());
        assertTrue(SiteConfig.fromEnvironment(Map.of("SITE_URL", "ftp://s", "SITE_CLIENT_ID", "srv",
                "SITE_CLIENT_SECRET", "pw")::get, errors::add).isEmpty());
        // One error for the missing secret and one for the ftp scheme.
        assertEquals(2, errors.size());
    }

    /**
     * Lets the lambdas passed to code() throw checked exceptions from the client.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Queues one answer, expects the call to throw SiteException, and returns its code.
     */
    String code(Call call, SiteHttp.Response answer) {
        answers.add(answer);
        return assertThrows(SiteException.class, call::run).code();
    }

    static SiteRecord record(String nick, String tier) {
        // The tier name is parsed from lowercase text; orElseThrow fails the test on a name the
        // parser rejects.
        return new SiteRecord(nick, SubscriptionTier.parse(tier).orElseThrow(), NOW, NOW.plus(Duration.ofDays(30)));
    }

    static SiteHttp.Response json(int status, String body) {
        return new SiteHttp.Response(status, body, null);
    }

    /**
     * Builds a 200 list body with comma-joined items, and carries the given ETag as the response's
     * third component.
     */
    static SiteHttp.Response list(String etag, SiteRecord... records) {
        StringBuilder items = new StringBuilder();
        for (SiteRecord record : records) {
            items.append(items.length() == 0 ? "" : ",").append(record.toJson());
        }
        return new SiteHttp.Response(200, "{\"schemaVersion\":1,\"items\":[" + items + "]}", etag);
    }

    static SiteHttp.Response change(String nick, String action, String creditDays) {
        // remove and extend answers carry a pro record, every other action a plus record.
        JsonObject body = record(nick, "remove".equals(action) || "extend".equals(action) ? "pro" : "plus").toJson();
        body.addProperty("action", action);
        // creditDays is parsed as JSON, so "null" becomes a JSON null and "3" a number.
        body.add("creditDays", JsonParser.parseString(creditDays));
        return json(200, body.toString());
    }
}
