/*
 * Provides a static logging facade over android.util.Log under one tag, gated by a process-wide
 * minimum level. Every public method first calls isAllowed, formats with StringUtils.format only
 * when the level passes, then hands the text to a per-priority helper. That helper picks the Log
 * overload with or without a throwable. The Error overloads unpack the message and throwable, and
 * the D-suffixed variants add a DEBUG check before delegating. init replaces the threshold, and
 * later calls from any thread see it.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class Logger {

    // region Initialization
    @MainThread
    public static void init(@NonNull LogLevel logLevel) {
        Logger.logLevel = logLevel;
        // This is logged after the assignment, so it reaches Log only if INFO passes the new
        // threshold.
        info("Set log level to '%s'", logLevel);
    }
    // endregion

    // region Verbose
    @AnyThread
    public static void verbose(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.VERBOSE))
            verboseImpl(null, StringUtils.format(format, args));
    }
    // endregion

    // region Debug
    @AnyThread
    public static void debug(@NonNull Error error) {
        // The message goes through the format overload with no arguments, so it is still run
        // through StringUtils.format.
        if (error.throwable != null)
            debug(error.throwable, error.message);
        else
            debug(error.message);
    }

    @AnyThread
    public static void debug(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            debugImpl(null, StringUtils.format(format, args));
    }

    @AnyThread
    public static void debug(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            debugImpl(e, StringUtils.format(format, args));
    }
    // endregion

    // region Info
    @AnyThread
    public static void info(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.INFO))
            infoImpl(null, StringUtils.format(format, args));
    }

    @AnyThread
    public static void info(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.INFO))
            infoImpl(e, StringUtils.format(format, args));
    }

    /**
     * Requires DEBUG to pass here, and INFO to pass inside info(), before anything is written.
     */
    @AnyThread
    public static void infoD(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            info(format, args);
    }
    // endregion

    // region Warning
    @AnyThread
    public static void warn(@NonNull Error error) {
        // Branches the same way as debug(Error): a throwable is attached only when the Error
        // carries one.
        if (error.throwable != null)
            warn(error.throwable, error.message);
        else
            warn(error.message);
    }

    @AnyThread
    public static void warn(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.WARN))
            warnImpl(null, StringUtils.format(format, args));
    }

    @AnyThread
    public static void warn(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.WARN))
            warnImpl(e, StringUtils.format(format, args));
    }

    @AnyThread
    public static void warnD(@NonNull Error error) {
        // Both checks apply: DEBUG here, then WARN inside warn(Error).
        if (isAllowed(LogLevel.DEBUG))
            warn(error);
    }

    @AnyThread
    public static void warnD(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            warn(format, args);
    }

    @AnyThread
    public static void warnD(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            warn(e, format, args);
    }
    // endregion

    // region Errors
    @AnyThread
    public static void error(@NonNull Error error) {
        if (error.throwable != null)
            error(error.throwable, error.message);
        else
            error(error.message);
    }

    @AnyThread
    public static void error(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.ERROR))
            errorImpl(null, StringUtils.format(format, args));
    }

    @AnyThread
    public static void error(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.ERROR))
            errorImpl(e, StringUtils.format(format, args));
    }

    @AnyThread
    public static void errorD(@NonNull Error error) {
        // As with the other D variants, this logs only if both DEBUG and ERROR pass isAllowed.
        if (isAllowed(LogLevel.DEBUG))
            error(error);
    }

    @AnyThread
    public static void errorD(@NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            error(format, args);
    }

    @AnyThread
    public static void errorD(@Nullable Throwable e, @NonNull String format, @Nullable Object... args) {
        if (isAllowed(LogLevel.DEBUG))
            error(e, format, args);
    }
    // endregion

    // region Helpers
    private static void verboseImpl(@Nullable Throwable ex, @NonNull String message) {
        // Chooses the Log overload by whether a throwable was supplied; the other helpers below
        // follow the same pattern.
        if (ex != null)
            Log.v(TAG, message, ex);
        else
            Log.v(TAG, message);
    }

    private static void debugImpl(@Nullable Throwable ex, @NonNull String message) {
        if (ex != null)
            Log.d(TAG, message, ex);
        else
            Log.d(TAG, message);
    }

    private static void infoImpl(@Nullable Throwable ex, @NonNull String message) {
        if (ex != null)
            Log.i(TAG, message, ex);
        else
            Log.i(TAG, message);
    }

    private static void warnImpl(@Nullable Throwable ex, @NonNull String message) {
        if (ex != null)
            Log.w(TAG, message, ex);
        else
            Log.w(TAG, message);
    }

    private static void errorImpl(@Nullable Throwable ex, @NonNull String message) {
        if (ex != null)
            Log.e(TAG, message, ex);
        else
            Log.e(TAG, message);
    }

    public static boolean isAllowed(@NonNull LogLevel current) {
        // Compares enum declaration order. A level passes when it is declared at the same position
        // as the threshold or later. For example, with the default ERROR, info() logs only if INFO
        // is declared at or after ERROR.
        if (current.compareTo(logLevel) >= 0) {
            return true;
        }
        return false;
    }
    // endregion

    static final String TAG = "PrivonorMobileSDK";

    static final boolean ALLOW_DEBUG_AND_MORE_EXPLICIT_LEVEL = true;

    private static volatile LogLevel logLevel = LogLevel.ERROR;
}
