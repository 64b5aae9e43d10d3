package dev.mcproject.clientlogin.shaded.core.moderation;

/** Вид наказания. {@code MUTE} всегда со сроком, бессрочность бывает только у {@link #BAN}. */
public enum PunishmentType {
  BAN,
  /**
   * Saved by name(), so renaming a constant breaks loading of existing files.
   */
  MUTE
}
