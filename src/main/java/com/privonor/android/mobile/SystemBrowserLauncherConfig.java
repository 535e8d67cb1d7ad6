package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * <p>Configuration settings for {@link SystemBrowserLauncher}.</p>
 *
 * @see #getDefault()
 */
@AnyThread
final class SystemBrowserLauncherConfig {
    /**
     * <p>Specifies the default value of {@link #getReturnTimeoutMillis()} - 5 seconds.</p>
     */
    private static final long DEFAULT_RETURN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Configs are immutable, so one shared instance serves every caller. The default timeout is 5
     * seconds, which is 5000 ms.
     */
    @NonNull
    private static final SystemBrowserLauncherConfig DEFAULT =
        new SystemBrowserLauncherConfig(DEFAULT_RETURN_TIMEOUT_MILLIS);

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private final long returnTimeoutMillis;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    // <editor-fold defaultstate="collapsed" desc="Static">
    @NonNull
    public static SystemBrowserLauncherConfig getDefault() {
        return DEFAULT;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public">

    /**
     * <p>How long to arm the close timer once the trampoline activity has closed after the
     * browser was launched, in milliseconds.</p>
     *
     * <p>When the timer expires, {@link LaunchSession}'s closed stage is completed.</p>
     *
     * <p>Default is {@link #DEFAULT_RETURN_TIMEOUT_MILLIS}.</p>
     *
     * @return The return timeout in milliseconds.
     */
    public long getReturnTimeoutMillis() {
        return returnTimeoutMillis;
    }

    /**
     * <p>Returns a new configuration object with the specified return timeout.</p>
     *
     * @param returnTimeoutMillis How long to wait after return, in milliseconds.
     * @return A new configuration object.
     *
     * @see #getReturnTimeoutMillis()
     */
    @NonNull
    public SystemBrowserLauncherConfig withReturnTimeoutMillis(long returnTimeoutMillis) {
        // The receiver is left unchanged. No range check is made, so zero or a negative value goes
        // straight to the close timer.
        return new SystemBrowserLauncherConfig(returnTimeoutMillis);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Init">
    private SystemBrowserLauncherConfig(long returnTimeoutMillis) {
        this.returnTimeoutMillis = returnTimeoutMillis;
    }
    // </editor-fold>

    // </editor-fold>
}
