/*
 * Opens a URL in an external browser from a transparent trampoline activity and allows only one
 * launch in flight per launcher. launch reserves an Attempt under currentAttemptLock and hands
 * openProxyAndLaunch to the main thread. Once the proxy opens, launchOnProxy fires the view
 * intent, completes the result with a LaunchSession, then completes the opened stage.
 * handleProxyClosed releases the reservation. It then either fails a result that has not yet
 * completed or arms a timer that completes the closed stage. Every failure path also releases the
 * reservation, so a later launch can proceed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@AnyThread
final class SystemBrowserLauncher extends BrowserLauncher {
    /**
     * Holds the three stages of one launch: the outcome handed to the caller, the opened stage
     * completed after a successful startActivity, and the closed stage completed by closeAttempt
     * or the return timer.
     */
    private static final class Attempt {
        // <editor-fold defaultstate="collapsed" desc="Fields">
        @NonNull
        final CompletableFuture<Either<Error, LaunchSession>> resultFuture;

        @NonNull
        final CompletableFuture<Unit> openedFuture;

        @NonNull
        final CompletableFuture<Unit> closedFuture;
        // </editor-fold>

        // region Construction
        Attempt(
            @NonNull CompletableFuture<Either<Error, LaunchSession>> resultFuture,
            @NonNull CompletableFuture<Unit> openedFuture,
            @NonNull CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
        // endregion
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">
    @NonNull
    private final SystemBrowserLauncherConfig config;

    /**
     * May be null; it is passed through unchanged to FutureUtils.scheduleTimeout when the close
     * timer is armed.
     */
    @Nullable
    private final ExecutorService executorService;

    @NonNull
    private final Object currentAttemptLock = new Object();

    /**
     * Non-null from the moment launch reserves an attempt until that attempt fails or its proxy
     * closes. A successful browser start does not clear it.
     */
    @GuardedBy("currentAttemptLock")
    @Nullable
    private Attempt currentAttempt;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    // <editor-fold defaultstate="collapsed" desc="Private">
    private void closeAttempt(@NonNull Attempt attempt, @NonNull Activity proxyActivity) {
        // Completing closedFuture before finishing means a repeat call, or a close after the timer
        // already fired, does nothing.
        if (!attempt.closedFuture.isDone()) {
            Logger.debug("[SystemBrowserLauncher] Close requested; finishing trampoline");
            attempt.closedFuture.complete(Unit.getInstance());
            // closeAttempt runs from the session's close callback, which is not tied to a thread,
            // so finish is handed to MainThreadScheduler.
            MainThreadScheduler.schedule(proxyActivity::finish);
        }
    }

    /**
     * executorService may be null and is kept only for arming the close timer.
     */
    @NonNull
    public static SystemBrowserLauncher create(
        @NonNull SystemBrowserLauncherConfig config,
        @Nullable ExecutorService executorService
    ) {
        return new SystemBrowserLauncher(config, executorService);
    }

    private void handleProxyClosed(@NonNull Attempt attempt) {
        // If we still hold this attempt, clear it before the next launch can capture it.
        synchronized (currentAttemptLock) {
            // The identity check releases only this attempt's own reservation and never one held
            // by a different attempt.
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
        }

        // The browser was never launched on this proxy instance.
        if (!attempt.resultFuture.isDone()) {
            Logger.warnD("[SystemBrowserLauncher] Trampoline closed before the browser launched");
            // This path is taken when the proxy closed before launchOnProxy completed the result.
            // The caller receives an error, and the opened and closed stages stay incomplete.
            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of("Trampoline activity closed before the browser launched")
            );
            return;
        }

        Logger.debug(
            "[SystemBrowserLauncher] Trampoline resumed; arming close timer (timeout_ms=%d)",
            config.getReturnTimeoutMillis()
        );

        // The timer's action completes closedFuture. complete has no effect if closeAttempt
        // already did so, so the two paths can race without harm.
        FutureUtils.scheduleTimeout(
            attempt.closedFuture,
            config.getReturnTimeoutMillis(),
            TimeUnit.MILLISECONDS,
            () -> attempt.closedFuture.complete(Unit.getInstance()),
            executorService
        );
    }

    @MainThread
    private void launchOnProxy(
        @NonNull Activity proxyActivity,
        @NonNull Uri url,
        @NonNull Attempt attempt
    ) {
        // BROWSABLE restricts resolution to activities that declare they can be opened from a
        // link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, url)
            .addCategory(Intent.CATEGORY_BROWSABLE);

        try {
            // ActivityNotFoundException means nothing can handle the URL.
            proxyActivity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Logger.warnD(e, "[SystemBrowserLauncher] No browser available to handle the URL");

            // Releases the reservation before failing the result, so a caller that retries from
            // its error handler is not rejected as in flight.
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) {
                    currentAttempt = null;
                }
            }

            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of(e, "No browser available to handle the URL")
            );

            // No browser started, so the trampoline is closed right away.
            proxyActivity.finish();
            return;
        }

        final LaunchSession session = LaunchSession.of(
            attempt.openedFuture,
            attempt.closedFuture,
            () -> closeAttempt(attempt, proxyActivity)
        );

        // resultFuture is completed first, so the caller receives the session before its opened
        // stage completes.
        FutureUtils.completeAsRight(attempt.resultFuture, session);
        attempt.openedFuture.complete(Unit.getInstance());
    }

    @MainThread
    private void openProxyAndLaunch(
        @NonNull Activity hostActivity,
        @NonNull Uri url,
        @NonNull Attempt attempt
    ) {
        // Any exception from opening the proxy is caught, so the reservation is always released
        // and the result fails instead of hanging.
        try {
            ProxyActivity.open(hostActivity, new ProxyActivity.IListener() {
                @Override
                public void onProxyActivityOpened(@NonNull Activity proxyActivity) {
                    launchOnProxy(proxyActivity, url, attempt);
                }

                @Override
                public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                    handleProxyClosed(attempt);
                }
            });
        } catch (final Exception e) {
            Logger.warnD(e, "[SystemBrowserLauncher] Failed to open the trampoline activity");

            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) {
                    currentAttempt = null;
                }
            }

            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of(e, "Failed to open the trampoline activity")
            );
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Override">
    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        @NonNull Activity activity,
        @NonNull Uri url
    ) {
        // All three stages are allocated up front so the attempt can be registered atomically with
        // any concurrent single-flight rejection.
        final Attempt attempt = new Attempt(
            FutureUtils.deferred(),
            FutureUtils.deferred(),
            FutureUtils.deferred()
        );

        // The check and the set happen under one lock, so of two concurrent calls exactly one
        // reserves. The other gets an already-failed future and leaves the current attempt
        // untouched.
        synchronized (currentAttemptLock) {
            if (currentAttempt != null) {
                Logger.warnD("[SystemBrowserLauncher] launch() rejected (cause=another launch in flight)");

                return FutureUtils.completedAsLeft(
                    Error.of("Another launch is already in flight on this launcher")
                );
            }

            currentAttempt = attempt;
        }

        // Only the scheme is logged, not the full URL.
        Logger.debug("[SystemBrowserLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

        // Proxy opening happens later on the main thread, and the still-pending future is returned
        // at once.
        MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, attempt));

        return attempt.resultFuture;
    }

    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        @NonNull Fragment fragment,
        @NonNull Uri url
    ) {
        final FragmentActivity activity;

        try {
            // requireActivity throws IllegalStateException when the fragment is detached. That
            // case becomes an error result without reserving an attempt.
            activity = fragment.requireActivity();
        } catch (final IllegalStateException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
        }

        return launch(activity, url);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Init">
    private SystemBrowserLauncher(
        @NonNull SystemBrowserLauncherConfig config,
        @Nullable ExecutorService executorService
    ) {
        this.config = config;
        this.executorService = executorService;
    }
    // </editor-fold>

    // </editor-fold>
}
