package dev.mcproject.clientlogin.shaded.core.moderation;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Срок наказания из записи админа: число и одна буква — {@code 30m}, {@code 12h}, {@code 7d}.
 * Например, {@code 7d} это семь суток, {@code 30m} это полчаса.
 */
public final class PunishmentTerm {

  /** Наибольший допустимый срок. */
  public static final Duration MAX = Duration.ofDays(365);

  // Не больше шести цифр: число не переполняет long, а слишком большой срок отклонит {@link #check}.
  private static final Pattern TERM = Pattern.compile("(\\d{1,6})([mhd])", Pattern.CASE_INSENSITIVE);

  private PunishmentTerm() {}

  /** Разбирает срок. Бросает {@link IllegalArgumentException} с понятным сообщением админу. */
  public static Duration parse(String text) {
    // Null becomes an empty string and fails the match with the same message. Surrounding spaces
    // are allowed.
    Matcher matcher = TERM.matcher(text == null ? "" : text.trim());
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Срок - число и буква: 30m, 12h, 7d (не больше 365d)");
    }
    // At most six digits, so 999999 fits a long and Duration. Too large a value is rejected by
    // check, not by overflow.
    long amount = Long.parseLong(matcher.group(1));
    Duration duration =
        switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
          case 'm' -> Duration.ofMinutes(amount);
          case 'h' -> Duration.ofHours(amount);
          default -> Duration.ofDays(amount);
        };
    check(duration);
    return duration;
  }

  /** Срок должен быть больше нуля и не больше {@link #MAX}. */
  public static void check(Duration duration) {
    // Rejects "0m" and any zero term.
    if (duration.isZero() || duration.isNegative()) {
      throw new IllegalArgumentException("Срок должен быть больше нуля");
    }
    // Exactly 365d is allowed. 8760h and 525600m pass, while 8761h and 525601m fail.
    if (duration.compareTo(MAX) > 0) {
      throw new IllegalArgumentException("Срок не больше 365 дней (365d)");
    }
  }
}
