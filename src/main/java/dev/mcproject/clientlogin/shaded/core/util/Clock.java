/*
 * Supplies the current instant, so time-dependent code can take time from an injected source.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import java.time.Instant;

/** Источник времени. */
@FunctionalInterface
public interface Clock {

    Instant now();

    static Clock system() {
        return Instant::now;
    }
}
