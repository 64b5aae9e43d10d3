/*
 * Unchecked error Moderation throws for a ban or mute without duration, carrying an admin-facing
 * message.
 */
package dev.mcproject.clientlogin.shaded.core.moderation;

/** Ошибка выдачи наказания, понятная админу. */
public final class ModerationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ModerationException(String message) {
    super(message);
  }
}
