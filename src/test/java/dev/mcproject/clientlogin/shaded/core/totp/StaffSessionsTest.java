/*
 * Exercises the staff TOTP flow: enrolment, code checks with replay and rate limits, ending and
 * resetting sessions, encryption of stored secrets, and refusal of store files it cannot read.
 * Every test builds StaffSessions over a TotpStore file in the temporary folder. The TOTP service,
 * the attempt limiter and the sessions all read one MovingClock, so assigning clock.now is how
 * time passes. appCode plays the authenticator app, and a second StaffSessions over the same file
 * models a restart, showing what the store keeps.
 */
package dev.mcproject.clientlogin.shaded.core.totp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaffSessionsTest {

    /**
     * Two different 32-byte keys, Base64-encoded as the environment would supply them; KEY_B must
     * not open what KEY_A sealed.
     */
    private static final String KEY_A = Base64.getEncoder().encodeToString(new byte[32]);
    private static final String KEY_B = Base64.getEncoder().encodeToString("another-32-byte-key-for-the-test".getBytes(StandardCharsets.US_ASCII));
    private static final UUID ADMIN = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    @TempDir
    Path dir;

    /** A clock the test moves forward; the limiter and TOTP read it on every call. */
    private static final class MovingClock extends Clock {
        Instant now = Instant.parse("2024-05-01T12:00:10Z");

        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    }

    private final MovingClock clock = new MovingClock();

    private static SecretCipher cipher(String key) {
        // Feeds the key through a one-entry lookup in place of the process environment and drops
        // warnings; orElseThrow fails the test at once if the key is refused.
        return SecretCipher.fromEnvironment(Map.of(SecretCipher.KEY, key)::get, w -> { }).orElseThrow();
    }

    /**
     * Each test picks how many attempts the limiter counts within its one-minute window.
     */
    private StaffSessions sessions(TotpStore store, int attempts) {
        return new StaffSessions(store, new TotpService(clock, 1),
                new AttemptLimiter(attempts, Duration.ofMinutes(1), clock), clock, new SecureRandom());
    }

    /** The code an authenticator app shows for the base32 secret at the clock's time. */
    private String appCode(String base32) {
        // A 32-character secret gives 32 * 5 / 8 = 20 key bytes.
        byte[] key = new byte[base32.length() * 5 / 8];
        long buffer = 0;
        int bits = 0;
        int i = 0;
        for (char c : base32.toCharArray()) {
            // Each character adds five bits at the bottom of buffer, and bits counts those not yet
            // emitted; older bits may be shifted out of the long harmlessly, since the cast keeps
            // only the eight just above the leftovers.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key[i++] = (byte) (buffer >>> bits);
            }
        }
        return TotpService.generate(key, new TotpService(clock, 1).currentStep(), TotpService.DIGITS);
    }

    @Test
    void enrolVerifyOnceEndAndSurviveRestart() {
        assertEquals("MZXW6YTBOI", Base32.encode("foobar".getBytes(StandardCharsets.US_ASCII)));
        Path file = dir.resolve("totp.json");
        StaffSessions sessions = sessions(new TotpStore(file, cipher(KEY_A)), 5);
        List<UUID> changes = new ArrayList<>();
        sessions.addListener(changes::add);

        Enrolment enrolment = sessions.beginEnrolment(ADMIN, "Admin");
        assertEquals(Enrolment.Status.STARTED, enrolment.status());
        assertTrue(enrolment.secret().matches("[A-Z2-7]{32}"), enrolment.secret());
        assertEquals(StaffState.ENROLLED_UNVERIFIED, sessions.state(ADMIN));
        String code = appCode(enrolment.secret());
        assertEquals(VerifyResult.VERIFIED, sessions.verify(ADMIN, code));
        assertEquals(StaffState.VERIFIED, sessions.state(ADMIN));
        // A verified player cannot restart enrolment, and the secret stays the same, since the
        // first enrolment's secret still verifies after the restart.
        assertEquals(Enrolment.Status.ALREADY_ENROLLED, sessions.beginEnrolment(ADMIN, "Admin").status());

        sessions.endSession(ADMIN);
        assertEquals(StaffState.ENROLLED_UNVERIFIED, sessions.state(ADMIN));
        // Enrolment, verification and ending together produced exactly two notifications, both for
        // this player.
        assertEquals(List.of(ADMIN, ADMIN), changes);
        // The clock has not moved, so this code belongs to the step already used by the
        // verification above.
        assertEquals(VerifyResult.INVALID_CODE, sessions.verify(ADMIN, code), "replayed code");

        // A restarted server reads the encrypted record back; the used step still blocks the replay.
        StaffSessions restarted = sessions(new TotpStore(file, cipher(KEY_A)), 5);
        // Enrolment persists, verification does not: the restarted server starts the player
        // unverified.
        assertEquals(StaffState.ENROLLED_UNVERIFIED, restarted.state(ADMIN));
        assertEquals(VerifyResult.INVALID_CODE, restarted.verify(ADMIN, code));
        clock.now = clock.now.plusSeconds(30);
        // Thirty seconds on, the app shows a code for a later step, which passes where the replay
        // did not.
        assertEquals(VerifyResult.VERIFIED, restarted.verify(ADMIN, appCode(enrolment.secret())));
    }

    @Test
    void rateLimitCountsOnlyAcceptedAttemptsPerPlayer() {
        StaffSessions sessions = sessions(new TotpStore(dir.resolve("totp.json"), cipher(KEY_A)), 3);
        String secret = sessions.beginEnrolment(ADMIN, "Admin").secret();
        UUID other = UUID.randomUUID();
        sessions.beginEnrolment(other, "Mod");
        for (int i = 0; i < 3; i++) {
            // Three wrong codes use up all three counted attempts in the window.
            assertEquals(VerifyResult.INVALID_CODE, sessions.verify(ADMIN, "wrong"));
        }
        // Even the right code is refused once the limit is hit, so the limit is checked before the
        // code.
        assertEquals(VerifyResult.RATE_LIMITED, sessions.verify(ADMIN, appCode(secret)));
        // The other player has made no attempts, so a wrong code is reported as wrong, not as
        // limited.
        assertEquals(VerifyResult.INVALID_CODE, sessions.verify(other, "wrong"), "own limit per player");
        // Now 50 seconds after the three failures, still inside the one-minute window.
        clock.now = clock.now.plusSeconds(50);
        for (int i = 0; i < 3; i++) {
            assertEquals(VerifyResult.RATE_LIMITED, sessions.verify(ADMIN, appCode(secret)));
        }
        // Refused attempts are not counted, so the window opens once the first three age out.
        clock.now = clock.now.plusSeconds(10);
        // Exactly 60 seconds after the failures they no longer count, so an attempt one full
        // window old has expired.
        assertEquals(VerifyResult.VERIFIED, sessions.verify(ADMIN, appCode(secret)));
    }

    @Test
    void resetByNickEndsSessionAndWorksWithoutKey() {
        Path file = dir.resolve("totp.json");
        StaffSessions sessions = sessions(new TotpStore(file, cipher(KEY_A)), 5);
        assertEquals(VerifyResult.VERIFIED, sessions.verify(ADMIN, appCode(sessions.beginEnrolment(ADMIN, "Admin").secret())));
        List<UUID> changes = new ArrayList<>();
        sessions.addListener(changes::add);
        // The nick is matched regardless of case: "aDMIN" finds the record enrolled as "Admin".
        assertEquals(ResetResult.REMOVED, sessions.reset("aDMIN"));
        assertEquals(StaffState.NOT_ENROLLED, sessions.state(ADMIN));
        assertFalse(sessions.isVerified(ADMIN));
        assertEquals(List.of(ADMIN), changes);
        assertEquals(ResetResult.NOT_FOUND, sessions.reset("Admin"));
        // Enrolling again writes a record, which the keyless store below can still remove.
        assertEquals(Enrolment.Status.STARTED, sessions.beginEnrolment(ADMIN, "Admin").status());

        // Started without a key, the server can neither enrol nor verify, but can still reset.
        StaffSessions keyless = sessions(new TotpStore(file, null), 5);
        assertEquals(VerifyResult.UNAVAILABLE, keyless.verify(ADMIN, "123456"));
        assertEquals(Enrolment.Status.UNAVAILABLE, keyless.beginEnrolment(UUID.randomUUID(), "New").status());
        // Reset needs no key: it finds the record by nick, and this store has no cipher to open
        // the secret with.
        assertEquals(ResetResult.REMOVED, keyless.reset("admin"));
        // A fresh store over the file confirms that the removal was written to disk.
        assertFalse(new TotpStore(file, null).contains(ADMIN));
    }

    @Test
    void secretOpensOnlyWithItsKeyAndPlayer() throws Exception {
        SecretCipher cipher = cipher(KEY_A);
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        String sealed = cipher.encrypt(secret, ADMIN.toString());
        assertNotEquals(sealed, cipher.encrypt(secret, ADMIN.toString()), "a fresh nonce each time");
        assertArrayEquals(secret, cipher.decrypt(sealed, ADMIN.toString()));
        byte[] damaged = Base64.getDecoder().decode(sealed);
        // Flips one bit in the last byte of the sealed data.
        damaged[damaged.length - 1] ^= 1;
        // Wrong key, wrong player id, tampered data, text that is not Base64, and input only three
        // bytes long: each must fail as GeneralSecurityException, not as another exception.
        for (String[] wrong : new String[][]{
                {KEY_B, sealed, ADMIN.toString()},
                {KEY_A, sealed, UUID.randomUUID().toString()},
                {KEY_A, Base64.getEncoder().encodeToString(damaged), ADMIN.toString()},
                {KEY_A, "not base64!", ADMIN.toString()},
                {KEY_A, "AAAA", ADMIN.toString()}}) {
            assertThrows(GeneralSecurityException.class, () -> cipher(wrong[0]).decrypt(wrong[1], wrong[2]), wrong[1]);
        }

        // Restarted with another key: the record is there, its secret is not.
        Path file = dir.resolve("totp.json");
        String base32 = sessions(new TotpStore(file, cipher), 5).beginEnrolment(ADMIN, "Admin").secret();
        StaffSessions rekeyed = sessions(new TotpStore(file, cipher(KEY_B)), 5);
        // UNAVAILABLE, not INVALID_CODE: the right code cannot be checked while the secret will
        // not open.
        assertEquals(VerifyResult.UNAVAILABLE, rekeyed.verify(ADMIN, appCode(base32)));

        List<String> warnings = new ArrayList<>();
        // A missing value, a blank one, a non-Base64 one and a 16-byte key are each refused, with
        // one warning that names the variable.
        for (String key : new String[]{null, " ", "not base64!", Base64.getEncoder().encodeToString(new byte[16])}) {
            assertFalse(SecretCipher.fromEnvironment(name -> key, warnings::add).isPresent(), key);
        }
        assertEquals(4, warnings.size());
        assertTrue(warnings.stream().allMatch(w -> w.contains(SecretCipher.KEY)), warnings.toString());
    }

    @Test
    void unreadableStoreIsNeitherUsedNorOverwritten() throws Exception {
        Path file = dir.resolve("totp.json");
        // Truncated JSON, a schema version that is not accepted, and a record holding only a nick
        // each make the whole store unavailable.
        for (String text : new String[]{
                "{\"schemaVersion\": 1, \"staff\": {",
                "{\"schemaVersion\": 2, \"staff\": {}}",
                "{\"schemaVersion\": 1, \"staff\": {\"" + ADMIN + "\": {\"nick\": \"Admin\"}}}"}) {
            Files.writeString(file, text);
            StaffSessions sessions = sessions(new TotpStore(file, cipher(KEY_A)), 5);
            assertFalse(sessions.isAvailable(), text);
            assertEquals(Enrolment.Status.UNAVAILABLE, sessions.beginEnrolment(ADMIN, "Admin").status());
            assertEquals(ResetResult.STORE_UNREADABLE, sessions.reset("Admin"));
            // Nothing was written back: the file text is unchanged.
            assertEquals(text, Files.readString(file));
        }
    }
}
