/*
 * Helpers that drive Robolectric's paused main looper from the test thread. Each round runs every
 * task already queued there, then sleeps 50 ms so worker threads have real time to finish and post
 * more.
 */
package testinternet.speedtest.internetspeed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs what background work posts to the main thread, as a phone's looper would, while the test waits. */
public final class MainLooper {
    private MainLooper() {}

    public static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // idle alone runs only what is already queued, so this pause is what lets a
                // background result arrive before the next round.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles until done holds, for at most the given number of rounds. */
    public static void idleUntil(BooleanSupplier done, int maxRounds) {
        // done is checked before each round, so a condition that already holds costs no idling.
        // After maxRounds it returns quietly and the caller must assert.
        for (int i = 0; i < maxRounds && !done.getAsBoolean(); i++) idle(1);
    }
}
