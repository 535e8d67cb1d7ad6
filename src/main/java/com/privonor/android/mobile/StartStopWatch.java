package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * <p>A simple stopwatch.</p>
 */
final class StartStopWatch {
    /**
     * <p>The start time in milliseconds.</p>
     *
     * <p>The value depends on the time base used by {@link System#currentTimeMillis()}.</p>
     */
    public long startTime;

    /**
     * <p>Creates a new stopwatch.</p>
     */
    public StartStopWatch() {
        // A reset stop sets startTime to the current time, so the watch is running as soon as it
        // is created.
        stop();
    }

    /**
     * <p>Stops the stopwatch and resets it.</p>
     *
     * @return The elapsed time, in milliseconds, since the stopwatch was started.
     */
    public long stop() {
        return stop(true);
    }

    /**
     * <p>Stops the stopwatch, optionally resetting it.</p>
     *
     * @param reset true to reset the stopwatch after stopping, false to keep the original start time.
     * @return The elapsed time, in milliseconds, since the stopwatch was started.
     */
    public long stop(boolean reset) {

        final long now = System.currentTimeMillis();

        // currentTimeMillis follows the wall clock, so this can come out negative if the clock
        // moves back between calls.
        final long elapsed = now - startTime;

        if (reset) {
            startTime = now;
        }

        return elapsed;
    }

    /**
     * <p>Stops the stopwatch, formats the elapsed time and delivers the result to the specified
     * consumer, resetting the stopwatch.</p>
     *
     * @param label the label to prefix the elapsed time with.
     * @param consumer the elapsed time consumer.
     */
    public void stop(@NonNull String label, @NonNull Consumer<String> consumer) {
        stop(true, label, consumer);
    }

    /**
     * <p>Stops the stopwatch, formats the elapsed time and delivers the result to the specified
     * consumer, optionally resetting the stopwatch.</p>
     *
     * @param reset true to reset the stopwatch after stopping, false to keep the original start time.
     * @param label the label to prefix the elapsed time with.
     * @param consumer the elapsed time consumer.
     */
    public void stop(boolean reset, @NonNull String label, @NonNull Consumer<String> consumer) {
        // stop(reset) runs before the text is built. For example, label "load" and 42 elapsed
        // milliseconds give "load: 42ms".
        consumer.accept(String.format(Locale.getDefault(), "%s: %dms", label, stop(reset)));
    }
}
