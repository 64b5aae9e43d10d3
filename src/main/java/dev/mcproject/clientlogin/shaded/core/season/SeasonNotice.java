package dev.mcproject.clientlogin.shaded.core.season;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mcproject.clientlogin.shaded.core.store.Json;
import dev.mcproject.clientlogin.shaded.core.util.Messages;
import dev.mcproject.clientlogin.shaded.core.util.TimeFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The season notice file, through which the administrator tells players about
 * the season number, its state and, during {@code ANNOUNCED}, the wipe date.
 *
 * <p>Reading is soft: a missing, unreadable or invalid file is reported through
 * the warnings callback and {@link #read(Path, java.util.function.Consumer)}
 * returns an empty result.
 */
public final class SeasonNotice {

    /** schemaVersion of the recognized season file. */
    public static final int SCHEMA_VERSION = 1;

    private final int season;
    private final State state;
    /** set only during {@link State#ANNOUNCED}. */
    private final Instant wipeAt;

    /** season state. */
    public enum State {
        /** season in normal mode, no wipe date declared. */
        ACTIVE,
        /** the wipe date is known; the only state with a login message. */
        ANNOUNCED,
        /** a new season is being verified; no message is shown. */
        VERIFYING
    }

    /** error of the season file parser: reason in human form. */
    public static final class InvalidNoticeException extends Exception {
        private static final long serialVersionUID = 1L;

        InvalidNoticeException(String message) {
            super(message);
        }
    }

    private SeasonNotice(int season, State state, Instant wipeAt) {
        this.season = season;
        this.state = state;
        this.wipeAt = wipeAt;
    }

    /**
     * Builds a notice directly: {@code wipeAt} is kept only for
     * {@link State#ANNOUNCED}.
     */
    public static SeasonNotice of(int season, State state, Instant wipeAt) {
        Objects.requireNonNull(state, "state");
        // The same lower bound that parse enforces on the file's season field.
        if (season < 1) {
            throw new IllegalArgumentException("\u043d\u043e\u043c\u0435\u0440 \u0441\u0435\u0437\u043e\u043d\u0430 \u043c\u0435\u043d\u044c\u0448\u0435 1: " + season);
        }
        if (state == State.ANNOUNCED && wipeAt == null) {
            throw new IllegalArgumentException("\u0432 ANNOUNCED \u043d\u0443\u0436\u043d\u0430 \u0434\u0430\u0442\u0430 \u0432\u0430\u0439\u043f\u0430");
        }
        // Outside ANNOUNCED the date is dropped, so of(3, ACTIVE, someInstant) equals of(3,
        // ACTIVE, null) and prints no wipeAt.
        return new SeasonNotice(season, state, state == State.ANNOUNCED ? wipeAt : null);
    }

    // ---- reading and parsing -------------------------------------------

    /**
     * read the file by the path; problems go to {@code warnings}.
     */
    public static Optional<SeasonNotice> read(Path file, Consumer<String> warnings) {
        String text;
        try {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException ignored) {
            // no file means no date has been announced
            warnings.accept("\u041d\u0435\u0442 \u0444\u0430\u0439\u043b\u0430 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0435\u0437\u043e\u043d\u0430 "
                    + file
                    + ": \u0434\u0430\u0442\u0430 \u0432\u0430\u0439\u043f\u0430 \u0438\u0433\u0440\u043e\u043a\u0430\u043c \u043d\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442\u0441\u044f");
            // A missing file is still reported through warnings rather than silently ignored.
            return Optional.empty();
        } catch (IOException e) {
            warnings.accept("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c "
                    + file + ": " + e.getMessage());
            return Optional.empty();
        }
        try {
            // parse never yields null; every InvalidNoticeException becomes one warning plus an
            // empty result.
            return Optional.of(parse(text));
        } catch (InvalidNoticeException e) {
            warnings.accept("\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u0435\u0437\u043e\u043d\u0430 "
                    + file + " \u043d\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f: "
                    + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * parse the content of the season file.
     *
     * @throws InvalidNoticeException malformed JSON, a missing or unknown
     *         version, an invalid {@code season} or {@code state}, or a
     *         missing or malformed {@code wipeAt} in {@code ANNOUNCED}.
     */
    public static SeasonNotice parse(String text) throws InvalidNoticeException {
        JsonObject root;
        try {
            root = Json.parseObject(text);
        } catch (JsonParseException e) {
            throw new InvalidNoticeException("\u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d\u043d\u044b\u0439 JSON: " + e.getMessage());
        }
        JsonElement version = root.get("schemaVersion");
        // Checked before getAsInt, which would truncate 1.5 to 1 and accept it as version 1.
        if (!isInteger(version)) {
            throw new InvalidNoticeException("\u043d\u0435\u0442 \u0446\u0435\u043b\u043e\u0433\u043e \u043f\u043e\u043b\u044f schemaVersion");
        }
        if (version.getAsInt() != SCHEMA_VERSION) {
            throw new InvalidNoticeException("schemaVersion " + version.getAsInt()
                    + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f (\u043e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f " + SCHEMA_VERSION + ")");
        }
        JsonElement season = root.get("season");
        // isInteger runs first, so getAsInt is never called on a missing or non-numeric value.
        if (!isInteger(season) || season.getAsInt() < 1) {
            throw new InvalidNoticeException("season \u2014 \u0446\u0435\u043b\u043e\u0435 \u0447\u0438\u0441\u043b\u043e \u043e\u0442 1");
        }
        // state must be the name of one of the declared enum values
        JsonElement stateValue = root.get("state");
        State state = null;
        // Only a JSON string is accepted, and matching is case-sensitive: "active" or the number 1
        // is rejected.
        if (stateValue != null && stateValue.isJsonPrimitive() && stateValue.getAsJsonPrimitive().isString()) {
            for (State candidate : State.values()) {
                if (candidate.name().equals(stateValue.getAsString())) {
                    state = candidate;
                }
            }
        }
        if (state == null) {
            // stateValue may be null here, which appears as "null" in the message.
            throw new InvalidNoticeException("state \u2014 ACTIVE, ANNOUNCED \u0438\u043b\u0438 VERIFYING, \u0430 \u043d\u0435 " + stateValue);
        }
        Instant wipeAt = null;
        // wipeAt is read only for ANNOUNCED; in other states a missing or malformed wipeAt is
        // ignored.
        if (state == State.ANNOUNCED) {
            JsonElement wipe = root.get("wipeAt");
            if (wipe == null || !wipe.isJsonPrimitive() || !wipe.getAsJsonPrimitive().isString()) {
                throw new InvalidNoticeException("\u0432 ANNOUNCED \u043d\u0443\u0436\u043d\u0430 \u0434\u0430\u0442\u0430 \u0432\u0430\u0439\u043f\u0430 wipeAt");
            }
            try {
                wipeAt = Json.parseInstant(wipe.getAsString());
            } catch (JsonParseException e) {
                throw new InvalidNoticeException("wipeAt \u043d\u0435 \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 RFC 3339: " + wipe.getAsString());
            }
        }
        // The constructor is used directly because the checks above already give season of at
        // least 1 and a non-null date exactly in ANNOUNCED.
        return new SeasonNotice(season.getAsInt(), state, wipeAt);
    }

    private static boolean isInteger(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return false;
        }
        // A whole-valued double such as 3.0 passes and 3.5 fails.
        double number = value.getAsDouble();
        // The bound keeps getAsInt from overflowing; negatives pass here, so callers check the
        // sign themselves.
        return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE;
    }

    // ---- properties ----------------------------------------------------

    /** season number. */
    public int season() {
        return season;
    }

    /** season state. */
    public State state() {
        return state;
    }

    /** wipe date, only for {@link State#ANNOUNCED}. */
    public Optional<Instant> wipeAt() {
        return Optional.ofNullable(wipeAt);
    }

    /**
     * message for the verification screen: present only in {@code ANNOUNCED},
     * other states give none.
     */
    public Optional<String> loginMessage() {
        if (state != State.ANNOUNCED) {
            return Optional.empty();
        }
        // wipeAt is never null here, because both of() and parse require it in ANNOUNCED.
        return Optional.of(Messages.ru().get("season.ending", season, TimeFormat.dateTime(wipeAt)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SeasonNotice)) {
            return false;
        }
        SeasonNotice other = (SeasonNotice) o;
        // wipeAt is null in every state except ANNOUNCED, hence the null-tolerant comparison.
        return season == other.season && state == other.state && Objects.equals(wipeAt, other.wipeAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(season, state, wipeAt);
    }

    @Override
    public String toString() {
        return "season " + season + " " + state + (wipeAt == null ? "" : " wipeAt " + wipeAt);
    }
}
