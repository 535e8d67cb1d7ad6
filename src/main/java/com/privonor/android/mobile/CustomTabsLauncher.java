/*
 * Opens a URL in a Custom Tab by way of a trampoline activity, with at most one launch in flight
 * per launcher. launch reserves the single currentAttempt slot under currentAttemptLock and binds
 * a provider with the configured listeners plus this launcher's own navigation listener. On a
 * successful bind it opens ProxyActivity on the main thread and starts the tab from it. Each
 * attempt carries three futures: the result (an error or a LaunchSession), opened (completed by a
 * Shown navigation event) and closed (completed when the trampoline closes or the session asks to
 * close). Each path that fails an attempt releases the slot before completing the result as an
 * error, so a later launch is accepted.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.privonor.android.mobile.CustomTabsBinding.BindParams;
import com.privonor.android.mobile.CustomTabsBinding.BoundProvider;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

@AnyThread
final class CustomTabsLauncher extends BrowserLauncher {
    /**
     * Futures of one launch; the lifecycle handlers compare this instance's identity with
     * currentAttempt, so a late callback from an earlier attempt cannot release a newer attempt's
     * slot.
     */
    private static final class Attempt {
        @NonNull
        final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        @NonNull
        final CompletableFuture<Unit> openedFuture;
        @NonNull
        final CompletableFuture<Unit> closedFuture;

        Attempt(
            @NonNull CompletableFuture<Either<Error, LaunchSession>> resultFuture,
            @NonNull CompletableFuture<Unit> openedFuture,
            @NonNull CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }

    // region Fields

    @NonNull
    private final CustomTabsBinding binding;

    @NonNull
    private final CustomTabsLauncherConfig config;

    @Nullable
    private final ExecutorService executorService;

    /**
     * The configured listeners plus onNavigationEvent, built once in the constructor and reused
     * for every bind.
     */
    @NonNull
    private final BindParams effectiveBindParams;

    @NonNull
    private final Object currentAttemptLock = new Object();

    /**
     * Set when launch reserves the slot and cleared by a failure handler or by handleProxyClosed;
     * while it is non-null, launch rejects new calls.
     */
    @GuardedBy("currentAttemptLock")
    @Nullable
    private Attempt currentAttempt;

    // endregion

    // region Initialization

    private CustomTabsLauncher(
        @NonNull CustomTabsBinding binding,
        @NonNull CustomTabsLauncherConfig config,
        @Nullable ExecutorService executorService
    ) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        this.effectiveBindParams = buildEffectiveBindParams(config.getBindParams(), this::onNavigationEvent);
    }

    @NonNull
    public static CustomTabsLauncher create(
        @NonNull CustomTabsBinding binding,
        @NonNull CustomTabsLauncherConfig config,
        @Nullable ExecutorService executorService
    ) {
        return new CustomTabsLauncher(binding, config, executorService);
    }

    @NonNull
    private static BindParams buildEffectiveBindParams(
        @NonNull BindParams bindParams,
        @NonNull CustomTabsBinding.INavigationEventListener launcherListener
    ) {
        BindParams.Builder builder = BindParams.newBuilder();
        // Configured listeners keep their order and the launcher's listener is appended last; the
        // timeout is copied unchanged.
        bindParams.getNavigationEventListeners().forEach(builder::addNavigationEventListener);
        builder.addNavigationEventListener(launcherListener);
        builder.setTimeoutMillis(bindParams.getTimeoutMillis());
        return builder.build();
    }

    // endregion

    // region Result Construction

    @NonNull
    private CustomTabsIntent buildCustomTabsIntent(@NonNull CustomTabsSession session) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        // Color params are set only when at least one color is configured; with only a toolbar
        // color, the navigation bar color is left unset.
        if (config.getToolbarColor().isPresent() || config.getNavigationBarColor().isPresent()) {
            CustomTabColorSchemeParams.Builder colorSchemeBuilder = new CustomTabColorSchemeParams.Builder();
            config.getToolbarColor().ifPresent(colorSchemeBuilder::setToolbarColor);
            config.getNavigationBarColor().ifPresent(colorSchemeBuilder::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(colorSchemeBuilder.build());
        }
        builder.setShareState(config.isShareEnabled() ? CustomTabsIntent.SHARE_STATE_ON : CustomTabsIntent.SHARE_STATE_OFF);
        return builder.build();
    }

    // endregion

    // region Launch

    @AnyThread
    @Override
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Activity activity, @NonNull Uri url) {
        // The futures are created before the lock is taken, so the critical section only checks
        // and stores the slot.
        Attempt attempt = new Attempt(FutureUtils.deferred(), FutureUtils.deferred(), FutureUtils.deferred());
        synchronized (currentAttemptLock) {
            // A rejected call gets an already-completed error future and leaves the in-flight
            // attempt untouched.
            if (currentAttempt != null) {
                Logger.warnD("[CustomTabsLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            currentAttempt = attempt;
        }
        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", url.getScheme());
        // The bind result is handled on executorService; the success branch moves to the main
        // thread because openProxyAndLaunch is main-thread only.
        FutureUtils.ifCompleted(
            binding.bind(effectiveBindParams),
            bindResult -> bindResult.voidFold(
                bindFailedError -> handleBindFailed(attempt, bindFailedError),
                boundProvider -> MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, boundProvider, attempt))
            ),
            executorService
        );
        // Returned before binding finishes; it later completes as an error or as a LaunchSession.
        return attempt.resultFuture;
    }

    @AnyThread
    @Override
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Fragment fragment, @NonNull Uri url) {
        FragmentActivity activity;
        // requireActivity throws IllegalStateException for a detached fragment; that becomes an
        // error future without reserving the slot.
        try { activity = fragment.requireActivity(); }
        catch (IllegalStateException e) { return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity")); }
        return launch(activity, url);
    }

    // endregion

    // region Launch Steps

    @MainThread
    private void openProxyAndLaunch(
        @NonNull Activity caller,
        @NonNull Uri url,
        @NonNull BoundProvider boundProvider,
        @NonNull Attempt attempt
    ) {
        try {
            // The opened callback starts the tab from the trampoline, and the closed callback ends
            // the attempt.
            ProxyActivity.open(caller, new ProxyActivity.IListener() {
                @Override
                public void onProxyActivityOpened(@NonNull Activity proxyActivity) { launchOnProxy(proxyActivity, url, boundProvider, attempt); }
                @Override
                public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) { handleProxyClosed(attempt); }
            });
        } catch (Exception e) {
            Logger.warnD(e, "[CustomTabsLauncher] Failed to open the trampoline activity");
            synchronized (currentAttemptLock) {
                // The identity check releases the slot only if it still belongs to this attempt.
                if (currentAttempt == attempt) currentAttempt = null;
            }
            FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(e, "Failed to open the trampoline activity"));
        }
    }

    @MainThread
    private void launchOnProxy(
        @NonNull Activity proxyActivity,
        @NonNull Uri url,
        @NonNull BoundProvider boundProvider,
        @NonNull Attempt attempt
    ) {
        CustomTabsIntent intent = buildCustomTabsIntent(boundProvider.getSession());
        // Pins the intent to the bound provider's string form, so the tab opens in the provider
        // the session was bound to.
        intent.intent.setPackage(boundProvider.getProvider().toString());
        try {
            intent.launchUrl(proxyActivity, url);
        } catch (ActivityNotFoundException e) {
            Logger.warnD(e, "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)", boundProvider.getProvider());
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) currentAttempt = null;
            }
            FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(e, "Failed to launch the Custom Tab"));
            // No tab was started, so the trampoline is finished here rather than left open.
            proxyActivity.finish();
            return;
        }
        // The session's close action goes to closeAttempt. The result succeeds, but the slot stays
        // reserved until the trampoline closes.
        LaunchSession session = LaunchSession.of(
            attempt.openedFuture,
            attempt.closedFuture,
            () -> closeAttempt(attempt, proxyActivity)
        );
        FutureUtils.completeAsRight(attempt.resultFuture, session);
    }

    // endregion

    // region Attempt Lifecycle

    private void onNavigationEvent(@NonNull CustomTabsNavigationEvent event) {
        // The listener is launcher-wide, so the event is matched to whatever attempt is current;
        // only Shown is used.
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) return;
        synchronized (currentAttemptLock) {
            Attempt attempt = currentAttempt;
            // Skips when there is no attempt or it is already closed or opened, so opened
            // completes at most once and never after an observed close.
            if (attempt == null || attempt.closedFuture.isDone() || attempt.openedFuture.isDone()) return;
            attempt.openedFuture.complete(Unit.getInstance());
        }
    }

    private void handleBindFailed(@NonNull Attempt attempt, @NonNull Error error) {
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", error);
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) currentAttempt = null;
        }
        // NO_PROVIDERS_AVAILABLE is passed through by identity so callers can compare against it;
        // any other bind error is wrapped with its cause.
        Error launchError = error == CustomTabsBinding.NO_PROVIDERS_AVAILABLE
            ? error
            : Error.of("Failed to bind a Custom Tabs provider (cause=%s)", error);
        FutureUtils.completeAsLeft(attempt.resultFuture, launchError);
    }

    private void handleProxyClosed(@NonNull Attempt attempt) {
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) currentAttempt = null;
            // closedFuture is completed under the same lock that onNavigationEvent holds while it
            // checks closedFuture.
            if (!attempt.closedFuture.isDone()) attempt.closedFuture.complete(Unit.getInstance());
        }
        // If the trampoline closes before launchOnProxy produced a session, the caller gets an
        // error instead of a session.
        if (!attempt.resultFuture.isDone()) {
            Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");
            FutureUtils.completeAsLeft(
                attempt.resultFuture,
                Error.of("Trampoline activity closed before the Custom Tab launched")
            );
        }
    }

    private void closeAttempt(@NonNull Attempt attempt, @NonNull Activity proxyActivity) {
        // Repeated close requests return here. The slot is not released; that happens only through
        // handleProxyClosed.
        if (attempt.closedFuture.isDone()) return;
        Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
        attempt.closedFuture.complete(Unit.getInstance());
        // finish is scheduled on the main thread because the session's close action may be called
        // from any thread.
        MainThreadScheduler.schedule(proxyActivity::finish);
    }

    // endregion
}
