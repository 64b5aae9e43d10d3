package dev.mcproject.clientlogin.shaded.core.season;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.store.JsonFileStore;
import dev.mcproject.clientlogin.shaded.core.util.Clock;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntConsumer;

/**
 * Remembers the last season seen as {@code ACTIVE}, so that the start of a
 * new season is reported once.
 *
 * <p>On the first run the current season is recorded without any reaction;
 * a later, higher season in {@code ACTIVE} gives {@code NEW_SEASON}.
 */
public final class SeasonStartTracker {

    /** schemaVersion of the tracker's own state file. */
    public static final int SCHEMA_VERSION = 1;

    private final JsonFileStore file;
    private final Clock clock;

    private boolean ready;
    /**
     * last season remembered as active. {@code null} — not yet recorded
     * (first run).
     */
    private Integer lastActiveSeason;

    /**
     * result of {@link #process}.
     */
    public enum Outcome {
        /** nothing changed. */
        NONE,
        /** the current season is remembered without any reaction. */
        BASELINE,
        /** the season has changed and the callback {@code onSeasonStart} was called. */
        NEW_SEASON
    }

    public SeasonStartTracker(Path stateFile, Clock clock) {
        this.file = new JsonFileStore(stateFile, SCHEMA_VERSION, Collections.emptyMap());
        this.clock = clock;
    }

    public Path path() {
        return file.file();
    }

    /**
     * read the state file; {@link #ready()} becomes true only when it is valid.
     *
     * @throws IOException malformed or unintelligible file
     */
    public void load() throws IOException {
        // Reset before reading, so a failed load leaves ready false and process does nothing.
        ready = false;
        lastActiveSeason = null;
        // An empty read leaves lastActiveSeason null, which is the first-run state.
        Optional<JsonObject> root = file.read();
        if (root.isPresent()) {
            JsonElement value = root.get().get("lastActiveSeason");
            boolean good = value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isNumber()
                    && value.getAsDouble() == Math.rint(value.getAsDouble())
                    && value.getAsDouble() >= 0;
            if (!good) {
                throw new IOException(file.file() + ": lastActiveSeason \u2014 \u0446\u0435\u043b\u043e\u0435 \u043d\u0435\u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u0447\u0438\u0441\u043b\u043e");
            }
            lastActiveSeason = value.getAsInt();
        }
        ready = true;
    }

    /** true once the file is read and valid. */
    public boolean ready() {
        return ready;
    }

    /** last remembered active season; empty on the first run. */
    public OptionalInt lastActiveSeason() {
        return lastActiveSeason == null
                ? OptionalInt.empty()
                : OptionalInt.of(lastActiveSeason);
    }

    /**
     * apply the season state to memory and disk.
     *
     * <p>If not ready, nothing is done: nothing is saved and the callback is
     * not called.
     *
     * @param onSeasonStart called when a higher season becomes {@code ACTIVE}.
     * @throws IOException if the state file cannot be written
     */
    public Outcome process(SeasonNotice notice, IntConsumer onSeasonStart) throws IOException {
        // Until a valid load, nothing is saved and the callback never runs.
        if (!ready) {
            return Outcome.NONE;
        }
        int season = notice.season();
        switch (notice.state()) {
            case ACTIVE:
                if (lastActiveSeason == null) {
                    // first run: the current season is recorded without reaction
                    remember(season);
                    return Outcome.BASELINE;
                }
                if (season > lastActiveSeason) {
                    // new season: notify, then remember it
                    onSeasonStart.accept(season);
                    remember(season);
                    return Outcome.NEW_SEASON;
                }
                // An equal or lower season never lowers the stored value.
                return Outcome.NONE;
            case ANNOUNCED:
                // the announced season is still the running one
                if (lastActiveSeason == null || season > lastActiveSeason) {
                    remember(season);
                    return Outcome.BASELINE;
                }
                return Outcome.NONE;
            default:
                // VERIFYING: on the first run remember the previous season, so the
                // verified season counts as new once it becomes ACTIVE
                if (lastActiveSeason == null) {
                    // First seeing VERIFYING 5 stores 4, so a later ACTIVE 5 gives NEW_SEASON.
                    remember(season - 1);
                    return Outcome.BASELINE;
                }
                return Outcome.NONE;
        }
    }

    private void remember(int season) throws IOException {
        lastActiveSeason = season;
        JsonObject root = new JsonObject();
        root.addProperty("lastActiveSeason", season);
        // load reads only lastActiveSeason; updatedAt is written but never read back.
        root.addProperty("updatedAt", Json.formatInstant(clock.now()));
        file.write(root);
    }
}
