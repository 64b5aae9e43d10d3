/*
 * Builds a JSON snapshot of player claims and grace-period subscriptions once a minute and uploads
 * it with SiteClient.putCabinet. A scheduled worker calls cycle, which hands collection to the
 * server main-thread executor; collect runs the supplied collector, and when it yields an Input
 * the worker runs send, which builds the body with snapshot, checks the byte cap and uploads it.
 * The busy flag is taken in cycle and released on each exit path of collect or after send, so a
 * tick that finds a run in progress is skipped. Outcomes of send go to accepted or failed, which
 * share the failing and accepted flags and the log limiter under the object lock.
 */
package dev.mcproject.clientlogin.shaded.core.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.mcproject.clientlogin.shaded.core.claims.Area;
import dev.mcproject.clientlogin.shaded.core.claims.Claim;
import dev.mcproject.clientlogin.shaded.core.claims.ClaimKind;
import dev.mcproject.clientlogin.shaded.core.claims.DimensionKey;
import dev.mcproject.clientlogin.shaded.core.season.SeasonNotice;
import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.subscription.Subscription;
import dev.mcproject.clientlogin.shaded.core.util.Clock;
import dev.mcproject.clientlogin.shaded.core.util.LogLimiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Выгрузка снимка приватов на сайт для кабинета подписчика.
 *
 * <p>PUT {@code /internal/v1/servers/self/cabinet} шлётся раз в минуту с полным снимком.
 * Сбор идёт на главном потоке сервера, отправка — в фоновом потоке.
 */
public final class CabinetExport {

    /** Версия схемы снимка. */
    public static final int SCHEMA_VERSION = 1;

    /** Период выгрузки. */
    public static final Duration PERIOD = Duration.ofSeconds(60L);

    /** Потолок размера тела снимка. */
    public static final int MAX_BYTES = 1024 * 1024;

    /** Сезон, если уведомления о сезоне нет. */
    public static final int DEFAULT_SEASON = 1;

    /** Не чаще одной записи лога на ключ ошибки за интервал. */
    static final Duration FAILURE_LOG_INTERVAL = Duration.ofHours(1);

    /** Потолок длины ника. */
    private static final int MAX_TEXT = 64;

    /** Потолок модуля координат привата, которые принимает сайт. */
    private static final int MAX_COORDINATE = 30_000_000;

    /** Потолки длины пространства имён и пути в id измерения. */
    private static final int MAX_DIM_NAMESPACE = 64;
    private static final int MAX_DIM_PATH = 128;

    /** Сколько первых символов UUID показывать вместо неизвестного ника. */
    private static final int UUID_PREFIX = 8;

    private final SiteClient client;
    private final Executor mainThread;
    /**
     * Called on the main thread each tick; an empty Optional skips that tick's upload without any
     * log record.
     */
    private final Supplier<Optional<Input>> collector;
    private final Clock clock;
    /**
     * Runs the fixed-delay ticks and also the send tasks queued by collect; after stop it rejects
     * new tasks.
     */
    private final ScheduledExecutorService worker;
    private final Logger logger;

    /** Подписка в льготном периоде и конец этого периода. */
    public static final class Grace {

        private final UUID uuid;
        private final String nick;
        private final Instant deadline;

        /**
         * Only uuid and deadline are required; nick may be null and is not used by the snapshot,
         * which takes names from Input.names instead.
         */
        Grace(UUID uuid, String nick, Instant deadline) {
            this.uuid = Objects.requireNonNull(uuid, "uuid");
            this.nick = nick;
            this.deadline = Objects.requireNonNull(deadline, "deadline");
        }

        public UUID uuid() {
            return uuid;
        }

        /** Ник из подписки; может быть {@code null}. */
        public String nick() {
            return nick;
        }

        public Instant deadline() {
            return deadline;
        }
    }

    /**
     * Данные одной выгрузки, собранные на потоке сервера; только для чтения.
     */
    public static final class Input {

        private final Instant generatedAt;
        private final int season;
        private final List<Claim> claims;
        private final List<Grace> graces;
        private final Map<UUID, String> names;

        /**
         * Wraps the freshly built collections in read-only views, so the snapshot cannot change
         * what collect produced.
         */
        private Input(Instant generatedAt, int season, List<Claim> claims, List<Grace> graces,
                      Map<UUID, String> names) {
            this.generatedAt = generatedAt;
            this.season = season;
            this.claims = Collections.unmodifiableList(claims);
            this.graces = Collections.unmodifiableList(graces);
            this.names = Collections.unmodifiableMap(names);
        }

        /**
         * Отбирает приваты игроков ({@link ClaimKind#PLAYER}) в отслеживаемых измерениях,
         * укладывающиеся в ограничения сайта, и собирает ники их участников и игроков в
         * льготном периоде.
         */
        public static Input collect(Instant now, int season, Collection<Claim> claims,
                                    Predicate<DimensionKey> tracked, Collection<Subscription> subscriptions,
                                    Function<UUID, String> nickOf) {
            // Fallback nick source keyed by subscription UUID; if two subscriptions share a UUID,
            // the later one wins.
            Map<UUID, String> subscriberNicks = new HashMap<>();
            List<Grace> graces = new ArrayList<>();
            for (Subscription subscription : subscriptions) {
                subscriberNicks.put(subscription.uuid(), subscription.nick());
                // Relies on graceDeadline being present whenever inGraceAt(now) is true; otherwise
                // get throws and collect fails.
                if (subscription.inGraceAt(now)) {
                    graces.add(new Grace(subscription.uuid(), subscription.nick(), subscription.graceDeadline().get()));
                }
            }

            Map<UUID, String> names = new HashMap<>();
            // Marks every UUID already looked up, including those with no nick found, so nickOf
            // runs at most once per UUID.
            Map<UUID, Boolean> asked = new HashMap<>();
            List<Claim> own = new ArrayList<>();
            for (Claim claim : claims) {
                // A claim is kept only if it is a PLAYER claim in a tracked dimension and passes
                // withinSiteLimits; skipped claims contribute no names.
                if (claim.kind() != ClaimKind.PLAYER || !tracked.test(claim.dim())
                        || !withinSiteLimits(claim)) {
                    continue;
                }
                own.add(claim);
                lookUp(claim.owner(), nickOf, subscriberNicks, names, asked);
                for (UUID member : claim.members()) {
                    lookUp(member, nickOf, subscriberNicks, names, asked);
                }
            }
            // Ordering by id keeps the snapshot stable between runs when claims have not changed.
            own.sort(Comparator.comparingInt(Claim::id));
            // Ники игроков в льготном периоде нужны, даже если приватов у них нет.
            for (Grace grace : graces) {
                lookUp(grace.uuid(), nickOf, subscriberNicks, names, asked);
            }
            return new Input(now, season, own, graces, names);
        }

        public Instant generatedAt() {
            return generatedAt;
        }

        public int season() {
            return season;
        }

        /** Отобранные приваты игроков по возрастанию id. */
        public List<Claim> claims() {
            return claims;
        }

        /** Подписки в льготном периоде. */
        public List<Grace> graces() {
            return graces;
        }

        /** Ники по UUID для участников {@link #claims()} и {@link #graces()}. */
        public Map<UUID, String> names() {
            return names;
        }

        /**
         * Ищет ник один раз на UUID: сначала через функцию, затем среди подписок.
         */
        private static void lookUp(UUID uuid, Function<UUID, String> nickOf, Map<UUID, String> subscriberNicks,
                                   Map<UUID, String> names, Map<UUID, Boolean> asked) {
            // Map.put returns the previous value, so a non-null result means this UUID was already
            // handled; null UUIDs are ignored.
            if (uuid == null || asked.put(uuid, Boolean.TRUE) != null) {
                return;
            }
            String nick = nickOf.apply(uuid);
            // A nick that is null, empty or longer than 64 characters counts as missing; for
            // example a 70-character name from nickOf falls back to the subscription nick.
            if (!isText(nick)) {
                nick = subscriberNicks.get(uuid);
            }
            // If neither source gives a usable nick, the UUID gets no entry; the snapshot then
            // shows an 8-character UUID prefix in claim lists and drops that player's own entry.
            if (isText(nick)) {
                names.put(uuid, nick);
            }
        }
    }

    /** Есть ли цикл в работе: новый не запускается, пока прежний не закончил. */
    private final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Replaced by a fresh limiter on every accepted upload, so suppression counts restart after
     * recovery.
     */
    private LogLimiter failures;
    /**
     * True from any failure until the next accepted upload; makes accepted log a recovery message.
     */
    private boolean failing;
    /**
     * Set after the first accepted upload, so the first-success message is logged only once unless
     * a failure intervenes.
     */
    private boolean accepted;

    public CabinetExport(SiteClient client, Executor mainThread,
                         Supplier<Optional<Input>> collector, Clock clock) {
        // A single daemon thread, so the export never keeps the JVM alive on shutdown.
        this(client, mainThread, collector, clock,
                Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "serverguard-cabinet");
                    thread.setDaemon(true);
                    return thread;
                }),
                LogManager.getLogger("ServerGuard"));
    }

    CabinetExport(SiteClient client, Executor mainThread, Supplier<Optional<Input>> collector,
                  Clock clock, ScheduledExecutorService worker, Logger logger) {
        this.client = client;
        this.mainThread = mainThread;
        this.collector = collector;
        this.clock = clock;
        this.worker = worker;
        this.logger = logger;
        // Same limiter settings as the one accepted creates after each success.
        this.failures = new LogLimiter(clock, FAILURE_LOG_INTERVAL, 64);
    }

    /**
     * Сезон из уведомления или {@value #DEFAULT_SEASON}, если уведомления нет.
     */
    public static int season(Optional<SeasonNotice> notice) {
        return notice.isPresent() ? notice.get().season() : DEFAULT_SEASON;
    }

    /**
     * Собирает тело PUT-а.
     */
    public static JsonObject snapshot(Input input) {
        Map<UUID, Instant> deadlines = new HashMap<>();
        for (Grace grace : input.graces()) {
            deadlines.put(grace.uuid(), grace.deadline());
        }

        // Игроки идут в порядке первого появления в приватах, приваты — в порядке id.
        Map<UUID, JsonArray> privates = new LinkedHashMap<>();
        for (Claim claim : input.claims()) {
            if (claim.kind() != ClaimKind.PLAYER) {
                continue; // сбор уже отфильтровал по виду, проверка повторяется
            }
            // Each claim is written once per involved player: an owner A with members B and C
            // yields three claim objects, one under each player with role owner or member.
            entry(privates, claim.owner()).add(claimJson(claim, "owner", input.names()));
            for (UUID member : claim.members()) {
                entry(privates, member).add(claimJson(claim, "member", input.names()));
            }
        }
        // Игроки в льготном периоде без приватов добавляются с пустым списком, по нику.
        List<Grace> uninvolved = new ArrayList<>();
        for (Grace grace : input.graces()) {
            // Grace players who already have claims keep their position and only get a deadline
            // added below.
            if (!privates.containsKey(grace.uuid())) {
                uninvolved.add(grace);
            }
        }
        // Case-insensitive nick order with the UUID string as tie-breaker makes the order
        // deterministic; a missing nick sorts as an empty string.
        uninvolved.sort(Comparator.comparing((Grace grace) -> sortKey(input.names().get(grace.uuid())))
                .thenComparing(grace -> grace.uuid().toString()));
        for (Grace grace : uninvolved) {
            privates.put(grace.uuid(), new JsonArray());
        }

        JsonArray players = new JsonArray();
        for (Map.Entry<UUID, JsonArray> player : privates.entrySet()) {
            String nick = input.names().get(player.getKey());
            if (nick == null) {
                continue; // игрок без ника в снимок не попадает
            }
            Instant grace = deadlines.get(player.getKey());
            JsonObject object = new JsonObject();
            object.addProperty("uuid", player.getKey().toString());
            object.addProperty("nick", nick);
            // graceDeadline is written as an explicit JSON null for players not in grace, rather
            // than being omitted.
            object.add("graceDeadline", grace == null ? JsonNull.INSTANCE : new JsonPrimitive(Json.formatInstant(grace)));
            object.add("privates", player.getValue());
            players.add(object);
        }

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("generatedAt", Json.formatInstant(input.generatedAt()));
        root.addProperty("season", input.season());
        root.add("players", players);
        return root;
    }

    public static String toJson(Input input) {
        return Json.toCompactString(snapshot(input));
    }

    /** Конфигурация канала к сайту. */
    public SiteConfig config() {
        return client.config();
    }

    public void start() {
        // Initial delay 0 runs the first tick immediately; later ticks start 60 seconds after the
        // previous cycle returns.
        worker.scheduleWithFixedDelay(this::cycle, 0L, PERIOD.getSeconds(), TimeUnit.SECONDS);
        logger.info("Снимок приватов для кабинета: {}, раз в {} с", client.config(), PERIOD.getSeconds());
    }

    public void stop() {
        // After this, a pending collect gets RejectedExecutionException from worker.execute and
        // releases busy.
        worker.shutdownNow();
    }

    /** Один тик: сбор — на основном, отправка — на фоновом. */
    void cycle() {
        // Only one run can be in flight; a tick arriving while collection or sending is pending
        // returns at once.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        try {
            // execute may throw if the server thread refuses the task, handled below.
            mainThread.execute(this::collect);
        } catch (RuntimeException e) {
            // Поток сервера не принял задачу: цикл освобождается, сбой пишется в лог.
            busy.set(false);
            failed("schedule:" + e.getClass().getName(),
                    "сбор данных не поставлен в поток сервера: " + e);
        }
    }

    private void collect() {
        Optional<Input> collected;
        try {
            // A collector exception is logged under a key per exception class.
            collected = collector.get();
        } catch (RuntimeException e) {
            // Сбой сбора не должен оставить цикл занятым.
            busy.set(false);
            failed("collect:" + e.getClass().getName(), "данные не собраны: " + e);
            return;
        }
        // Nothing to send this tick; busy is released so the next tick can run.
        if (!collected.isPresent()) {
            busy.set(false);
            return;
        }
        Input input = collected.get();
        try {
            // The finally block releases busy even if send throws something it does not catch.
            worker.execute(() -> {
                try {
                    send(input);
                } finally {
                    busy.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            busy.set(false); // фоновый поток уже остановлен
        }
    }

    /** Отправляет снимок. {@code true} — сайт принял снимок. */
    boolean send(Input input) {
        JsonObject snapshot;
        String body;
        try {
            snapshot = snapshot(input);
            body = Json.toCompactString(snapshot);
        } catch (RuntimeException e) {
            failed("build:" + e.getClass().getName(), "снимок не собран: " + e);
            return false;
        }
        // The cap is checked on UTF-8 bytes, not characters; a Cyrillic nick costs two bytes per
        // letter.
        int bytes = body.getBytes(StandardCharsets.UTF_8).length;
        // MAX_BYTES is 1024 * 1024 = 1,048,576 bytes; a larger body is not sent at all.
        if (bytes > MAX_BYTES) {
            failed("too_large", "снимок " + bytes + " байт (" + input.claims().size() + " приватов)"
                    + " больше 1 МиБ, сайт его не примет");
            return false;
        }
        try {
            client.putCabinet(body);
        } catch (SiteException e) {
            // Site errors are keyed by their code, so different codes are rate-limited separately
            // in the log.
            failed("site:" + e.code(), e.getMessage());
            return false;
        } catch (IOException | RuntimeException e) {
            failed("io:" + e.getClass().getName(), "сайт недоступен: " + e);
            return false;
        }
        // The player count includes every entry in the body, so grace-period players with empty
        // claim lists are counted too.
        accepted(snapshot.getAsJsonArray("players").size(), input.claims().size(), bytes);
        return true;
    }

    /** Пишет в лог первый успех и восстановление после сбоев, сбрасывает ограничитель лога. */
    private synchronized void accepted(int playersWithPrivates, int privates, int bytes) {
        // Recovery is logged after any failure; a plain success is logged only for the first
        // accepted upload.
        if (failing) {
            logger.info("Сайт снова принимает снимок приватов: {} игроков, {} приватов, {} байт",
                    playersWithPrivates, privates, bytes);
        } else if (!accepted) {
            logger.info("Снимок приватов для кабинета принят сайтом: {} игроков, {} приватов, {} байт",
                    playersWithPrivates, privates, bytes);
        }
        accepted = true;
        failing = false;
        // Fresh limiter so a failure after recovery is logged immediately.
        failures = new LogLimiter(clock, FAILURE_LOG_INTERVAL, 64);
    }

    private synchronized void failed(String key, String message) {
        // Failing is set even when the log record is suppressed, so the next success still reports
        // recovery.
        failing = true;
        // The message reports how many records of the same key were skipped since the last one,
        // per lastSuppressed.
        if (failures.tryAcquire(key)) {
            int skipped = failures.lastSuppressed();
            logger.error("Снимок приватов для кабинета не отправлен: {}; следующая попытка через {} с{}",
                    message, PERIOD.getSeconds(),
                    skipped > 0 ? " (с прошлой записи та же ошибка ещё " + skipped + " раз)" : "");
        }
    }

    /**
     * Returns the player's list, creating and inserting an empty one on first use so later claims
     * append to it.
     */
    private static JsonArray entry(Map<UUID, JsonArray> privates, UUID player) {
        JsonArray list = privates.get(player);
        if (list == null) {
            list = new JsonArray();
            privates.put(player, list);
        }
        return list;
    }

    /**
     * Owner and members are rendered as nicks or UUID prefixes; the role tells whose view of the
     * claim this is.
     */
    private static JsonObject claimJson(Claim claim, String role, Map<UUID, String> names) {
        Area area = claim.area();
        JsonObject object = new JsonObject();
        object.addProperty("id", claim.id());
        object.addProperty("dim", claim.dim().id());
        object.addProperty("minX", area.minX());
        object.addProperty("minZ", area.minZ());
        object.addProperty("maxX", area.maxX());
        object.addProperty("maxZ", area.maxZ());
        object.addProperty("role", role);
        object.addProperty("owner", display(claim.owner(), names));
        JsonArray members = new JsonArray();
        for (UUID member : claim.members()) {
            members.add(display(member, names));
        }
        object.add("members", members);
        object.addProperty("loadSuspended", claim.loadSuspended());
        return object;
    }

    /** Ник или начало UUID, если ника нет. */
    private static String display(UUID player, Map<UUID, String> names) {
        String nick = names.get(player);
        // Takes the first 8 characters of the standard UUID string, e.g. "123e4567-e89b-..."
        // becomes "123e4567".
        return nick != null ? nick : player.toString().substring(0, UUID_PREFIX);
    }

    /** Ключ сортировки по нику без учёта регистра. */
    private static String sortKey(String nick) {
        // Null nicks map to an empty key and sort before all named players.
        return nick == null ? "" : nick.toLowerCase(Locale.ROOT);
    }

    private static boolean isText(String value) {
        // Same length limit as MAX_TEXT; used for both nick sources in lookUp.
        return value != null && !value.isEmpty() && value.length() <= MAX_TEXT;
    }

    /**
     * Укладывается ли приват в ограничения сайта по координатам и длине id измерения.
     */
    private static boolean withinSiteLimits(Claim claim) {
        Area area = claim.area();
        // id измерения вида {@code namespace:path}.
        String dim = claim.dim().id();
        // With no colon the separator is -1, so the namespace check passes and the whole id is
        // measured as the path.
        int separator = dim.indexOf(':');
        // The long cast keeps Math.abs correct for Integer.MIN_VALUE, which as an int would stay
        // negative and pass the check; for "minecraft:overworld" the separator is 9 and the path
        // length is 19 - 9 - 1 = 9.
        return Math.abs((long) area.minX()) <= MAX_COORDINATE
                && Math.abs((long) area.maxX()) <= MAX_COORDINATE
                && Math.abs((long) area.minZ()) <= MAX_COORDINATE
                && Math.abs((long) area.maxZ()) <= MAX_COORDINATE
                && separator <= MAX_DIM_NAMESPACE
                && dim.length() - separator - 1 <= MAX_DIM_PATH;
    }
}
