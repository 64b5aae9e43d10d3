/*
 * Checks ServerScheduler: a tick first runs work posted from any thread, then the delayed tasks
 * that are due, with delays counted in ticks. A throwing task does not stop the rest of the tick,
 * and clear() drops everything pending.
 */
package dev.mcproject.clientlogin.shaded.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerSchedulerTest {

    @Test
    void postedBeforeDelayedLaterByTicksAndClear() throws InterruptedException {
        ServerScheduler scheduler = new ServerScheduler();
        List<String> ran = new ArrayList<>();
        // A delay of 0 runs on the next tick; a delay of 2 runs on the tick after that.
        scheduler.runLater(0, () -> ran.add("later"));
        scheduler.runLater(2, () -> {
            ran.add("second");
            // This would fall due on a third tick, but clear() below removes it.
            scheduler.runLater(1, () -> ran.add("chained"));
        });
        Thread other = new Thread(() -> scheduler.post(() -> {
            ran.add("posted");
            throw new IllegalStateException("logged, not fatal");
        }));
        other.start();
        // Joining ensures the post is queued before the first tick.
        other.join();
        scheduler.tick();
        assertEquals(List.of("posted", "later"), ran);
        scheduler.tick();
        assertEquals(List.of("posted", "later", "second"), ran);
        scheduler.runLater(1, () -> ran.add("cleared"));
        scheduler.post(() -> ran.add("cleared"));
        scheduler.clear();
        scheduler.tick();
        scheduler.tick();
        assertEquals(List.of("posted", "later", "second"), ran);
    }
}
