package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * A fallback chain of browser launchers with custom behaviour. Will try to execute the
 * {@link #fallback} if and only if {@link #primary} returned specific binding errors.
 */
@AnyThread
final class FallbackBrowserLauncher extends BrowserLauncher {
    @NonNull
    private final BrowserLauncher primary;
    @NonNull
    private final BrowserLauncher fallback;
    @Nullable
    private final ExecutorService executorService;

    private FallbackBrowserLauncher(
        @NonNull BrowserLauncher primary,
        @NonNull BrowserLauncher fallback,
        @Nullable ExecutorService executorService
    ) {
        this.primary = primary;
        this.fallback = fallback;
        this.executorService = executorService;
    }

    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static FallbackBrowserLauncher create(
        @NonNull BrowserLauncher primary,
        @NonNull BrowserLauncher fallback,
        @Nullable ExecutorService executorService
    ) {
        return new FallbackBrowserLauncher(primary, fallback, executorService);
    }

    @NonNull
    private CompletableFuture<Either<Error, LaunchSession>> tryFallback(
        @NonNull CompletableFuture<Either<Error, LaunchSession>> presumablySuccessfulLaunch,
        @NonNull Supplier<CompletableFuture<Either<Error, LaunchSession>>> fallbackLauncher
    ) {
        // A successful primary launch is returned as is, and the fallback is never started.
        return FutureUtils.flatMap(
            presumablySuccessfulLaunch,
            result -> result.fold(
                primaryError -> {
                    // Reference comparison: only that exact Error instance triggers the fallback.
                    // Any other error, even one with the same message, is passed through
                    // unchanged.
                    if (primaryError == CustomTabsBinding.NO_PROVIDERS_AVAILABLE) {
                        // If the fallback also fails, both errors are folded into one message. A
                        // fallback success becomes the result.
                        return FutureUtils.mapLeft(
                            fallbackLauncher.get(),
                            fallbackError -> Error.of(
                                "Both browser launchers failed (primary=%s fallback=%s)",
                                primaryError,
                                fallbackError
                            ),
                            executorService
                        );
                    } else {
                        return FutureUtils.completedAsLeft(primaryError);
                    }
                },
                FutureUtils::completedAsRight
            ),
            executorService
        );
    }

    /**
     * Launch a browser via the primary launcher, falling back to the secondary one if no custom
     * tabs providers are available.
     *
     * @param activity      Current {@link Activity}.
     * @param registerRoute Route to launch.
     * @return Future of a result of either an error or a {@link LaunchSession}.
     */
    @AnyThread
    @NonNull
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Activity activity, @NonNull Uri registerRoute) {
        // The primary launch starts at once. The fallback is wrapped in a supplier so it starts
        // only after the primary has failed with no providers.
        return tryFallback(primary.launch(activity, registerRoute), () -> fallback.launch(activity, registerRoute));
    }

    /**
     * Launch a browser via the primary launcher, falling back to the secondary one if no custom
     * tabs providers are available. See {@link #launch(Activity, Uri)} for reference.
     *
     * @param fragment      Current {@link Fragment}.
     * @param registerRoute Route to launch.
     * @return Future of a result of either an error or a {@link LaunchSession}.
     */
    @AnyThread
    @NonNull
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Fragment fragment, @NonNull Uri registerRoute) {
        // Same ordering as the Activity overload: fallback.launch runs only after the primary
        // result is known.
        return tryFallback(primary.launch(fragment, registerRoute), () -> fallback.launch(fragment, registerRoute));
    }
}
