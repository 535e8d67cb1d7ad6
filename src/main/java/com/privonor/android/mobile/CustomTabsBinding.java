/*
 * Binds the app to a Custom Tabs browser service by trying capable browser packages one at a time
 * until one connects and yields a session. The outcome is reported through a CompletableFuture
 * holding either an Error or a BoundProvider. bind moves the state from Unbound to Querying and
 * fetches the capable browsers. bindNextProvider then walks that list through Connecting states,
 * and handleServiceConnected creates the session, warms up URLs and moves to Connected. Every
 * state change happens under stateLock, and service callbacks re-check the state and package name
 * because they can arrive late or for another package. unbindImpl is the single exit: it resets to
 * Unbound, releases the service connection and fails a pending future with the reason.
 */
package com.privonor.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class CustomTabsBinding {

    /**
     * The future's error when the candidate list is empty, or when every candidate failed to bind
     * or to create a session.
     */
    @NonNull
    public static final Error NO_PROVIDERS_AVAILABLE
            = Error.of("No Custom Tabs providers available");

    /**
     * Used when BindParams carries a negative timeout, which is the builder's default of -1; bind
     * turns 15 s into 15000 ms.
     */
    private static final long DEFAULT_BIND_TIMEOUT_SECONDS = 15;

    @NonNull
    private final AppContext appContext;

    /**
     * Nullable; passed unchanged to every FutureUtils async, timeout and completion call in this
     * class.
     */
    @Nullable
    final ExecutorService executorService;

    /**
     * Guards every read and write of state. It is held only for short checks and swaps, never
     * across the service bind call or session creation.
     */
    @NonNull
    final Object stateLock = new Object();

    /**
     * Lifecycle: Unbound, then Querying (bind), then Connecting (once per provider tried), then
     * Connected. unbindImpl returns to Unbound from any active state.
     */
    @GuardedBy("stateLock")
    @NonNull
    State state = State.unbound();

    /**
     * One connection object serves every provider tried and the unbindService call, so the
     * handlers tell providers apart by package name.
     */
    @NonNull
    private final CustomTabsServiceConnection connection;

    /**
     * Shared by every session this binding creates; it forwards navigation events to the listeners
     * of whichever bind is active when the event arrives.
     */
    @NonNull
    private final CustomTabsCallback callback;

    /**
     * Fixed at construction; every URL is passed to mayLaunchUrl on each new session.
     */
    @NonNull
    private final List<Uri> warmupUrls;

    private CustomTabsBinding(@NonNull AppContext appContext,
                              @NonNull CustomTabsBindingConfig config,
                              @Nullable ExecutorService executorService) {
        // Both callbacks only delegate; the handlers do their own state checks under stateLock.
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name,
                                                     @NonNull CustomTabsClient client) {
                handleServiceConnected(name, client);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                handleServiceDisconnected(name);
            }
        };
        callback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, @Nullable Bundle extras) {
                Logger.debug("[CustomTabsBinding] Navigation event: %s",
                        navigationEventName(navigationEvent));
                // The event goes to the listeners of the current bind, if one is active.
                final List<INavigationEventListener> listeners;
                // The listener list is read under the lock but invoked after it is released, so
                // listener code runs without holding stateLock.
                synchronized (stateLock) {
                    listeners = state instanceof State.IActive
                            ? ((State.IActive) state).getBindParams().getNavigationEventListeners()
                            : Collections.emptyList();
                }
                // When the conversion yields no event, no listener is called.
                CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(navigationEvent, extras)
                        .ifSome(event -> listeners.forEach(listener -> listener.onNavigationEvent(event)));
            }
        };
        this.appContext = appContext;
        this.executorService = executorService;
        // List.copyOf yields an unmodifiable list and throws on a null element.
        warmupUrls = List.copyOf(config.getWarmupUrls());
    }

    @WorkerThread
    private void handleBindTimeout(long timeout) {
        Logger.debug("[CustomTabsBinding] The binding took too long " +
                "and has been cancelled (timeout=%dms)", timeout);
        // Unbind and notify the Future about the timeout (keep in mind that all internal handlers
        // will refuse to function after this point)
        unbindImpl(Errors.TIMED_OUT);
    }

    @AnyThread
    private void bindNextProvider(@Nullable NonEmptyList<NonEmptyString> providers) {
        // Execute asynchronously because we don't known from which thread this method may be called
        FutureUtils.voidAsync(() -> {
            Maybe.ofNullable(providers).voidFold(
                    // Bind to the next provider
                    (@NonNull NonEmptyList<NonEmptyString> providers2) -> {
                        NonEmptyString provider =
                                providers2.getFirst();

                        NonEmptyList<NonEmptyString> remainingProviders =
                                // (nullable)
                                providers2.getRemaining().orElse(null);

                        Logger.debug("[CustomTabsBinding] Trying to bind to a provider " +
                                        "(provider=%s remaining=%s)",
                                provider,
                                remainingProviders != null
                                        ? ListUtils.reduceToString(remainingProviders)
                                        : "n/a");

                        // The check and the switch share one lock, so an unbind or timeout that
                        // already reset the state to Unbound stops the walk here instead of
                        // binding another service.
                        synchronized (stateLock) {
                            // Allow calls during the "querying" and "connecting" states
                            if (state instanceof State.Querying || state instanceof State.Connecting) {
                                // Pick params from the old state
                                State.IActive stateActive = (State.IActive) state;
                                CompletableFuture<Either<Error, BoundProvider>> future
                                        = stateActive.getFuture();
                                // Switch to the "connecting" state
                                state = new State.Connecting(provider, remainingProviders, future,
                                        stateActive.getBindParams());
                            } else {
                                // Unbound is expected after a cancel or timeout, so only a
                                // Connected state is logged as a warning.
                                if (!(state instanceof State.Unbound))
                                    Logger.warn("[CustomTabsBinding] Encountered a wrong " +
                                                    "state while trying to initiate a provider " +
                                                    "binding (expected=%s current=%s provider=%s)",
                                            ListUtils.reduceToString(List.of(
                                                    State.Querying.class.getSimpleName(),
                                                    State.Connecting.class.getSimpleName())),
                                            state.getClass().getSimpleName(),
                                            provider);
                                return;
                            }
                        }

                        boolean result;
                        try {
                            // Bind to the provider. The result will be delivered to us via
                            // CustomTabsServiceConnection. Keep in mind that it might arrive synchronously,
                            // so always verify the current state when trying to update it (outside of
                            // this sync block).
                            result = CustomTabsClient.bindCustomTabsServicePreservePriority(
                                    appContext.get(),
                                    provider.toString(),
                                    connection);
                        } catch (Exception e) {
                            Logger.errorD(e, "[CustomTabBinding] Binding a provider has resulted in " +
                                    "an exception (provider=%s)", provider);
                            // Treating an exception like a false return skips a throwing provider
                            // instead of ending the search.
                            result = false;
                        }

                        // The state is already Connecting with this provider and its remainder, so
                        // the recursive call replaces it with the next candidate.
                        if (!result) {
                            Logger.warn("[CustomTabsBinding] Failed to bind a provider (provider=%s)",
                                    provider);
                            // Recurse if we could not initiate a connection to this provider
                            bindNextProvider(remainingProviders);
                        } else {
                            Logger.debug("[CustomTabsBinding] Connecting to a provider (provider=%s)..",
                                    provider);
                        }
                    },
                    // No providers were found or all providers have already been tried
                    () -> {
                        Logger.debug("[CustomTabsBinding] No providers to bind");
                        // Reached with a null list, both when the query found no providers and
                        // when the last candidate failed.
                        unbindImpl(NO_PROVIDERS_AVAILABLE);
                    });
        }, executorService);
    }

    @NonNull
    static String navigationEventName(int code) {
        switch (code) {
            case CustomTabsCallback.NAVIGATION_STARTED:
                return "NAVIGATION_STARTED";
            case CustomTabsCallback.NAVIGATION_FINISHED:
                return "NAVIGATION_FINISHED";
            case CustomTabsCallback.NAVIGATION_FAILED:
                return "NAVIGATION_FAILED";
            case CustomTabsCallback.NAVIGATION_ABORTED:
                return "NAVIGATION_ABORTED";
            case CustomTabsCallback.TAB_SHOWN:
                return "TAB_SHOWN";
            case CustomTabsCallback.TAB_HIDDEN:
                return "TAB_HIDDEN";
        }
        return "UNKNOWN";
    }

    @AnyThread
    @NonNull
    public static CustomTabsBinding create(@NonNull Context context,
                                           @NonNull CustomTabsBindingConfig config,
                                           @Nullable ExecutorService executorService) {
        // The binding starts Unbound; nothing is bound until bind is called.
        return new CustomTabsBinding(AppContext.of(context), config, executorService);
    }

    @WorkerThread
    final void handleServiceConnected(@NonNull ComponentName name,
                                      @NonNull CustomTabsClient client) {
        final NonEmptyString provider;
        Runnable completion;

        Logger.debug("[CustomTabsBinding] Service connected: %s", name.getPackageName());

        synchronized (stateLock) {
            // The state may have changed since the binding was initiated
            if (!(state instanceof State.Connecting))
                return;
            // Kept for logging in the unlocked section below.
            provider = ((State.Connecting) state).getProvider();
            // Check if the connected service is the one we were expecting to receive
            if (!provider.toString().equals(name.getPackageName()))
                return;
            completion = null;
        }

        // Prepare a new tab session (outside of the sync block because we do not know which thread
        // will we receive a callback from here)
        CustomTabsSession session = null;
        // A throwing newSession is treated like a null session, so the next provider is tried.
        try {
            session = client.newSession(callback);
        } catch (Exception e) {
            Logger.errorD(e, "[CustomTabBinding] Creating a new session has resulted in an " +
                    "exception (provider=%s)", provider);
        }
        if (session != null) {
            Logger.debug("[CustomTabsBinding] Created a new session (provider=%s)", provider);
            // mayLaunchUrl gets null extras and no other likely bundles, and its boolean result is
            // not checked.
            for (Uri uri : warmupUrls) {
                session.mayLaunchUrl(uri, null, null);
                Logger.debug("[CustomTabsBinding] Configured a warm-up URL: %s",
                        uri.toString());
            }
        }

        // Second check: the state may have moved while the lock was released. If unbindImpl reset
        // it to Unbound, the new session is dropped and the future is left to unbindImpl.
        synchronized (stateLock) {
            if (!(state instanceof State.Connecting))
                return;

            // Update the state
            State.Connecting connecting = (State.Connecting) state;
            if (!connecting.getProvider().toString().equals(name.getPackageName()))
                return;

            if (session != null) {
                // Connected keeps the same future and params, so a bind call made now returns the
                // future that is about to complete.
                state = new State.Connected(connecting.getProvider(), connecting.getFuture(), connecting.getBindParams());

                final CustomTabsSession createdSession = session;
                // Completion is wrapped in a Runnable so that the future's dependents do not run
                // while stateLock is held.
                completion = () ->
                        FutureUtils.completeAsRight(connecting.getFuture(),
                                new BoundProvider(connecting.getProvider(), createdSession));
            } else {
                Logger.warn("[CustomTabsBinding] Failed to create a session (provider=%s)",
                        connecting.getProvider());
                // Jump to the next provider if available
                bindNextProvider(connecting.getRemainingProviders().orElse(null));
                return;
            }
        }

        // Once everything's fine, notify the future !
        if (completion != null)
            completion.run();
    }

    @WorkerThread
    final void handleServiceDisconnected(ComponentName name) {
        Logger.debug("[CustomTabsBinding] Service disconnected: %s", name.getPackageName());

        synchronized (stateLock) {
            // Losing the current provider's connection unbinds
            if (state instanceof State.IWithProvider) {
                final State.IWithProvider withProvider = (State.IWithProvider) state;
                final NonEmptyString provider = withProvider.getProvider();

                // Check if it's really our provider
                if (!provider.toString().equals(name.getPackageName()))
                    return;

                Logger.debug("[CustomTabsBinding] Current provider has disconnected (provider=%s)",
                        provider);
                // This reason becomes the future's error if the future is still pending.
                unbindImpl(Error.of("Provider disconnected"));
            }
        }
    }

    @AnyThread
    private void unbindImpl(@Nullable Error error) {
        // Execute asynchronously since we don't know the caller's thread
        FutureUtils.voidAsync(() -> {
            Runnable callback = null;
            CompletableFuture<Either<Error, BoundProvider>> future;
            final boolean withProvider;

            synchronized (stateLock) {
                // Switch to the "unbound" state if the current one is active
                if (!(state instanceof State.IActive))
                    return;
                future = ((State.IActive) state).getFuture();
                // A state with a provider has bound the service connection, or tried to.
                withProvider = state instanceof State.IWithProvider;
                state = State.unbound();

                // A future that is already done, e.g. after a successful bind, keeps its result,
                // but the state still resets and the service is still released.
                if (!future.isDone()) {
                    // Notify the future about an error
                    callback = () -> {
                        Error error2 = error != null
                                ? error
                                : Errors.CANCELLED;
                        Logger.debug("[CustomTabsBinding] Unbound (reason='%s')", error2);
                        FutureUtils.completeAsLeft(future, error2);
                    };
                } else {
                    Logger.debug("[CustomTabsBinding] Unbound");
                }
            }

            // Runs outside the lock. A Querying state never started a service bind, so it is
            // skipped.
            if (withProvider) {
                try {
                    appContext.get().unbindService(connection);
                } catch (Exception e) {
                    // Thrown when the last bind attempt failed, so nothing is bound.
                    Logger.debug("[CustomTabsBinding] No service binding to release (%s)", e);
                }
            }

            // The future is completed last, after the state is Unbound and the service is
            // released, so a dependent that calls bind again starts a new bind.
            if (callback != null)
                callback.run();
        }, executorService);
    }

    @AnyThread
    @NonNull
    CompletableFuture<Either<Error, BoundProvider>> bind(@NonNull BindParams params) {
        CompletableFuture<Either<Error, BoundProvider>> future;

        synchronized (stateLock) {
            // If the state is active then simply return its future
            if (state instanceof State.IActive)
                return ((State.IActive) state).getFuture();

            future = FutureUtils.deferred();

            // Configure the timeout if applicable
            final long timeout = params.getTimeoutMillis();
            // Timeout rules: 0 disables it, a positive value is used as milliseconds, and a
            // negative value (the builder default of -1) becomes 15000 ms.
            if (timeout != 0) {
                final long finalTimeout = timeout > 0
                        ? timeout
                        // Apply the default timeout
                        : TimeUnit.SECONDS.toMillis(DEFAULT_BIND_TIMEOUT_SECONDS);
                FutureUtils.scheduleTimeout(future, finalTimeout, TimeUnit.MILLISECONDS,
                        () -> handleBindTimeout(finalTimeout),
                        executorService);
            }

            // Print a debug message after the call is completed
            FutureUtils.ifCompleted(future,
                    (Either<Error, BoundProvider> result) ->
                            result.voidFold(
                                    (Error error) ->
                                            Logger.errorD("[CustomTabsBinding] Provider Binding " +
                                                    "failed (%s)", error),
                                    (BoundProvider provider) ->
                                            Logger.debug("[CustomTabsBinding] Bound to a provider " +
                                                    "(provider=%s)", provider.getProvider())),
                    executorService);

            // Atomically switch the state
            state = new State.Querying(future, params);
            Logger.debug("[CustomTabsBinding] Searching for compatible providers..");
        }

        // Search for suitable providers (after updating the state)
        FutureUtils.ifCompleted(
                FutureUtils.map(BrowserUtils.getCustomTabsCapableBrowsersAsync(appContext.get(), executorService),
                        customTabsCapableBrowsers ->
                                // Reduce the output of "getCustomTabsCapableBrowsersAsync"
                                NonEmptyList.of(
                                        ListUtils.flatten(customTabsCapableBrowsers,
                                                NonEmptyString::maybeOf)
                                ),
                        executorService),
                customTabsCapableProviders ->
                        // Try to bind to the first provider
                        bindNextProvider(customTabsCapableProviders.orElse(null)),
                executorService);

        // Returned before any provider has been tried. It completes with Right on success, or with
        // Left and the reason.
        return future;
    }

    @AnyThread
    void unbind() {
        // Ends an active bind: a pending future fails with CANCELLED, and a connected or
        // connecting provider's service is released.
        unbindImpl(null);
    }


    /**
     * Failure reasons used by unbindImpl and the timeout handler.
     */
    private static final class Errors {

        @NonNull
        public static final Error CANCELLED = Error.of("Binding was cancelled");

        @NonNull
        public static final Error TIMED_OUT = Error.of("Binding has timed out");

    }


    /**
     * Per-bind settings that cannot be changed after build. The listeners stay attached to the
     * bind's state and get navigation events while it is active.
     */
    public static final class BindParams {

        @Nullable
        private final List<INavigationEventListener> navigationEventListeners;

        /**
         * Same rules as in bind: 0 means no timeout, a negative value means the default, and a
         * positive value is in milliseconds.
         */
        private final long timeoutMillis;

        private BindParams(
                @Nullable List<INavigationEventListener> navigationEventListeners,
                long timeoutMillis
        ) {
            this.navigationEventListeners = navigationEventListeners;
            this.timeoutMillis = timeoutMillis;
        }

        @NonNull
        public static BindParams.Builder newBuilder() {
            return new Builder();
        }

        @NonNull
        public List<INavigationEventListener> getNavigationEventListeners() {
            return navigationEventListeners != null
                    ? navigationEventListeners
                    : Collections.emptyList();
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        /**
         * Mutable. build copies the list, so later builder changes do not alter params that were
         * already built.
         */
        public static final class Builder {

            @NonNull
            private final List<INavigationEventListener> navigationEventListeners;

            private long timeoutMillis;

            private Builder() {
                navigationEventListeners = new ArrayList<>();
                // -1 selects the default 15-second timeout unless setTimeoutMillis changes it.
                timeoutMillis = -1;
            }

            @NonNull
            public Builder addNavigationEventListener(@NonNull INavigationEventListener listener) {
                navigationEventListeners.add(listener);
                return this;
            }

            @NonNull
            public BindParams build() {
                // An empty list is stored as null; List.copyOf throws on a null listener.
                return new BindParams(
                        !navigationEventListeners.isEmpty()
                                ? List.copyOf(navigationEventListeners)
                                : null,
                        timeoutMillis);
            }

            /**
             * Replaces all listeners with at most one; null leaves none.
             */
            @NonNull
            public Builder setNavigationEventListener(@Nullable INavigationEventListener listener) {
                navigationEventListeners.clear();
                if (listener != null)
                    navigationEventListeners.add(listener);
                return this;
            }

            @NonNull
            public Builder setNavigationEventListeners(@NonNull List<INavigationEventListener> listeners) {
                navigationEventListeners.clear();
                navigationEventListeners.addAll(listeners);
                return this;
            }

            @NonNull
            public Builder setTimeoutMillis(long timeoutMillis) {
                this.timeoutMillis = timeoutMillis;
                return this;
            }

        }

    }


    /**
     * The private constructor limits subclasses to the nested kinds. IActive states carry the
     * bind's future and params. IWithProvider states name the package that a service bind was
     * started for, so disconnect handling and unbindService apply only to them.
     */
    abstract static class State {

        private State() {}

        @NonNull
        public static State unbound() {
            // Unbound has no fields, so every caller gets one shared instance, which the holder
            // class creates on first use.
            return Unbound.Holder.INSTANCE;
        }


        static final class Connected extends State implements State.IActive, State.IWithProvider {

            @NonNull
            private final NonEmptyString provider;

            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Connected(@NonNull NonEmptyString provider,
                             @NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                             @NonNull BindParams bindParams) {
                this.provider = provider;
                this.future = future;
                this.bindParams = bindParams;
            }

            @NonNull
            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @NonNull
            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

            @NonNull
            @Override
            public NonEmptyString getProvider() {
                return provider;
            }

        }

        /**
         * Set when a service bind is about to start for provider, so the connect and disconnect
         * handlers can match callbacks against it.
         */
        static final class Connecting extends State implements State.IActive, State.IWithProvider {

            @NonNull
            private final NonEmptyString provider;

            /**
             * null when this is the last candidate; getRemainingProviders wraps it in a Maybe.
             */
            @Nullable
            private final NonEmptyList<NonEmptyString> remainingProviders;

            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Connecting(@NonNull NonEmptyString provider,
                              @Nullable NonEmptyList<NonEmptyString> remainingProviders,
                              @NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                              @NonNull BindParams bindParams) {
                this.provider = provider;
                this.remainingProviders = remainingProviders;
                this.future = future;
                this.bindParams = bindParams;
            }

            @NonNull
            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @NonNull
            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

            @NonNull
            @Override
            public NonEmptyString getProvider() {
                return provider;
            }

            @NonNull
            public Maybe<NonEmptyList<NonEmptyString>> getRemainingProviders() {
                return Maybe.ofNullable(remainingProviders);
            }

        }

        /**
         * Covers the time between bind and the first provider attempt, while the browser list is
         * fetched; no service has been bound yet.
         */
        static final class Querying extends State implements State.IActive {

            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Querying(@NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                            @NonNull BindParams bindParams) {
                this.future = future;
                this.bindParams = bindParams;
            }

            @NonNull
            @Override
            public BindParams getBindParams() {
                return bindParams;
            }

            @NonNull
            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

        }

        static final class Unbound extends State {

            private Unbound() {}

            private static final class Holder {

                @NonNull
                static final Unbound INSTANCE = new Unbound();

            }

        }

        /**
         * Implemented by Querying, Connecting and Connected; holding any of them means a bind is
         * in progress or done and owns a future.
         */
        public interface IActive {

            @NonNull
            BindParams getBindParams();

            @NonNull
            CompletableFuture<Either<Error, BoundProvider>> getFuture();

        }

        interface IWithProvider {

            @NonNull
            NonEmptyString getProvider();

        }

    }


    /**
     * Called after stateLock is released, for each event received while a bind is active.
     */
    public interface INavigationEventListener {

        void onNavigationEvent(@NonNull CustomTabsNavigationEvent event);

    }


    /**
     * Right value of a successful bind: the package name and the session created on it.
     */
    static final class BoundProvider {

        @NonNull
        private final NonEmptyString provider;

        @NonNull
        private final CustomTabsSession session;

        private BoundProvider(@NonNull NonEmptyString provider,
                              @NonNull CustomTabsSession session) {
            this.provider = provider;
            this.session = session;
        }

        @NonNull
        public NonEmptyString getProvider() {
            return provider;
        }

        @NonNull
        public CustomTabsSession getSession() {
            return session;
        }

    }

}
