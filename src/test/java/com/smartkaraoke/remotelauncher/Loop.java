/*
 * Polls a condition every 20 ms of real time and advances the paused main looper by the same 20 ms
 * each round. The test fails if the deadline passes before the condition holds.
 */
package com.smartkaraoke.remotelauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// Runs the main looper in step with real time until a condition holds.
public final class Loop
{
    public static void until(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // fail throws, so the loop ends here on a time-out.
                fail("timed out");
            }
            // Sleeping lets background threads progress, and idleFor runs the main-looper tasks
            // due within the next 20 ms, which keeps the two clocks close.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
