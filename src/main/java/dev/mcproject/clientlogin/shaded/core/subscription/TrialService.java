package dev.mcproject.clientlogin.shaded.core.subscription;

import dev.mcproject.clientlogin.shaded.core.util.Clock;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Журнал пробных периодов в памяти поверх {@link TrialStore}:
 * загрузка, персист после каждого изменения.
 *
 * <p>Время старта триала берётся из {@link Clock#now()}.</p>
 */
public final class TrialService {

    private static final Logger LOGGER = LogManager.getLogger("ServerGuard");

    private final TrialStore store;
    private final Clock clock;
    private final Duration term;
    /**
     * Insertion order keeps the file order stable, and findByNick returns the earliest match.
     * Duplicate uuids from the store keep the last entry.
     */
    private final Map<UUID, Trial> trials = new LinkedHashMap<>();
    private boolean ready;

    public TrialService(TrialStore store, Clock clock, Duration term) {
        this.store = store;
        this.clock = clock;
        this.term = term;
    }

    /**
     * Загружает файл триалов. {@link IOException} при битом файле -
     * сервис остаётся не готовым.
     */
    public void load() throws IOException {
        // ready is cleared first, so a failed load leaves the service refusing begin and forget.
        // trials is replaced only after store.load succeeds.
        ready = false;
        Collection<Trial> loaded = store.load();
        trials.clear();
        for (Trial trial : loaded) {
            trials.put(trial.uuid(), trial);
        }
        ready = true;
    }

    public boolean ready() {
        return ready;
    }

    public TrialStore store() {
        return store;
    }

    /** Длительность пробного периода. */
    public Duration term() {
        return term;
    }

    public int size() {
        return trials.size();
    }

    /**
     * Фиксирует старт триала, если игрок ещё не включался в журнал.
     *
     * @return {@code true}, если запись создана (иначе игрок уже был в журнале
     *         или сервис не загружен)
     */
    public boolean begin(UUID uuid, String nick) {
        // A uuid that was ever recorded cannot start again, even after expiry, until forget
        // removes it.
        if (!ready || trials.containsKey(uuid)) {
            return false;
        }
        // The start is kept to whole seconds, e.g. 12:00:05.734 becomes 12:00:05.
        Instant now = clock.now().truncatedTo(ChronoUnit.SECONDS);
        trials.put(uuid, new Trial(uuid, nick, now));
        // A failed write is only logged. The in-memory change stays, so the file can lag behind
        // memory.
        persist();
        LOGGER.info("Пробный период {} ({}) начался, до {}", nick, uuid, now.plus(term));
        return true;
    }

    public Optional<Trial> get(UUID uuid) {
        return Optional.ofNullable(trials.get(uuid));
    }

    /**
     * Момент окончания триала, если он был начат: старт + {@link #term()}.
     */
    public Optional<Instant> endsAt(UUID uuid) {
        Trial trial = trials.get(uuid);
        return trial == null ? Optional.empty() : Optional.of(trial.startedAt().plus(term));
    }

    /** Идёт ли триал на момент {@code now}: старт есть и срок ещё не вышел. */
    public boolean activeAt(UUID uuid, Instant now) {
        Optional<Instant> end = endsAt(uuid);
        // The end is exclusive: at exactly start + term the trial is no longer active.
        return end.isPresent() && now.isBefore(end.get());
    }

    /**
     * Удаляет запись.
     *
     * @return {@code true}, если запись была и удалена
     */
    public boolean forget(UUID uuid) {
        if (!ready || trials.remove(uuid) == null) {
            return false;
        }
        persist();
        return true;
    }

    public Optional<Trial> findByNick(String nick) {
        // Nick matching ignores case and uses the nick recorded when the trial started.
        String wanted = nick.toLowerCase(Locale.ROOT);
        for (Trial trial : trials.values()) {
            if (trial.nick().toLowerCase(Locale.ROOT).equals(wanted)) {
                return Optional.of(trial);
            }
        }
        return Optional.empty();
    }

    public Optional<Trial> forgetByNick(String nick) {
        Optional<Trial> trial = findByNick(nick);
        // The found trial is returned even if forget removed nothing because the service is not
        // ready.
        trial.ifPresent(found -> forget(found.uuid()));
        return trial;
    }

    private void persist() {
        try {
            // Every change rewrites the full journal, not just the changed entry.
            store.save(trials.values());
        } catch (IOException ex) {
            LOGGER.error("Не удалось записать {}", store.path(), ex);
        }
    }
}
