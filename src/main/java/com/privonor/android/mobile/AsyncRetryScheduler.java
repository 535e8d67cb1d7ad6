package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Repeatedly executes a given CompletableFuture until it returns a value, fails with error,
 * or until all regular attempts are exhausted (and the billing result configured with the
 * policy is produced).
 */
@AnyThread
final class AsyncRetryScheduler {
    // A single shared scheduler thread for all re-scheduled attempts.
    private final static ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Repeatedly executes a given CompletableFuture until it returns a value, fails with error,
     * or until all regular attempts are exhausted (and the billing result configured with the
     * policy is produced). <br>
     * Can be cancelled.
     */
    @NonNull
    public static <T> CompletableFuture<Either<Failure, T>> run(
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> workerFactory
    ) {
        return run(null, canceller, workerFactory);
    }

    // NOTE: When `null' is passed as `attempt' instance, a default retry policy is used.
    /**
     * Repeatedly executes a given CompletableFuture until it returns a value, fails with error,
     * or until all regular attempts are exhausted (and the billing result configured with the
     * policy is produced). <br>
     * Can be cancelled. <br> If `null' is passed as `attempt' instance, a default policy is used.
     */
    @NonNull
    public static <T> CompletableFuture<Either<Failure, T>> run(
            @Nullable RetryPolicy attempt,
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> workerFactory
    ) {
        // A null policy falls back to the shared default: one immediate run, then up to three
        // delayed retries.
        if (attempt == null) {
            attempt = DefaultRetryPolicyHolder.getDefault();
        }

        return runImpl(attempt, canceller, workerFactory);
    }


    @NonNull
    public static <T> CompletableFuture<Either<Failure, T>> run(
            @Nullable RetryPolicy attempt,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> workerFactory
    ) {
        return run(attempt, null, workerFactory);
    }

    @NonNull
    public static <T> CompletableFuture<Either<Failure, T>> run(
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> workerFactory
    ) {
        return run(null, null, workerFactory);
    }

    /**
     * Runs one attempt and completes the returned future with the final outcome of the whole retry
     * chain. The worker starts at once; a later attempt's delay is applied by the run that
     * schedules it.
     */
    @NonNull static <T> CompletableFuture<Either<Failure, T>> runImpl(
            @NonNull IRetryAttempt currentAttempt,
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> workerFactory
    ) {
        final CompletableFuture<Either<Failure, T>> destinationFuture = new CompletableFuture<>();

        // The fallback canceller is reachable only inside this class, and nothing here cancels it.
        // A run without a caller canceller therefore can't be cancelled.
        if (canceller == null) {
            canceller = Canceller.DefaultInstanceHolder.INSTANCE;
        }

        final Canceller finalCanceller = canceller;
        // If already cancelled, this completes synchronously and never calls the worker factory.
        if (canceller.isCancelled()) {
            FutureUtils.completeAsLeft(destinationFuture, Failure.Cancelled.InstanceHolder.getInstance());
            return destinationFuture;
        }


        // runAsync with no executor uses ForkJoinPool.commonPool(), so the worker factory runs off
        // the caller's thread.
        CompletableFuture.runAsync(() -> {
            // A cancellation seen after scheduling but before start is reported as Cancelled,
            // like one seen before scheduling.
            if (finalCanceller.isCancelled()) {
                FutureUtils.completeAsLeft(destinationFuture, Failure.Cancelled.InstanceHolder.getInstance());
                return;
            }

            // Exceptions thrown here, such as from workerFactory.get(), become an Aborted failure
            // instead of escaping the runAsync task.
            try {
                FutureUtils.voidFold(
                        workerFactory.get(),
                        action -> {
                            if (action instanceof Action.TryAgain) {
                                // Checked before asking the policy for another attempt. A cancel
                                // issued while the worker ran ends the chain as Cancelled with no
                                // further delay.
                                if (finalCanceller.isCancelled()) {
                                    FutureUtils
                                            .completeAsLeft(destinationFuture, Failure.Cancelled.InstanceHolder.getInstance());
                                    return;
                                }

                                // Constant and Exponential return the next attempt as a new object
                                // and leave currentAttempt unchanged.
                                @NonNull
                                Optional<IRetryAttempt> nextRetryAttempt = currentAttempt.tryAgain();
                                // Re-scheduling operation based on the returned retry attempt.
                                OptionalUtils.voidFold(
                                        nextRetryAttempt,
                                        (nextAttempt) -> {
                                            Logger.debug("[AsyncRetryScheduler] Re-scheduling [%s]", nextAttempt.toString());
                                            // The shared thread only waits out the delay and calls
                                            // runImpl, which hands the worker back to runAsync. A
                                            // slow worker therefore doesn't delay other runs'
                                            // retries. Seconds are scaled by 1000 and truncated,
                                            // e.g. 1.359 s becomes 1359 ms.
                                            scheduledExecutorService.schedule(
                                                    () -> {
                                                        // runImpl re-checks the canceller first. A cancel
                                                        // during the wait completes as Cancelled when the
                                                        // delay elapses, not when cancel() is called.
                                                        @NonNull
                                                        CompletableFuture<Either<Failure, T>> tryFuture =
                                                            runImpl(nextAttempt, finalCanceller, workerFactory);
                                                        FutureUtils.ifCompleted(tryFuture, destinationFuture::complete);
                                                    },
                                                    (long) (nextAttempt.getTimeoutInSecs() * 1000.0f),
                                                    TimeUnit.MILLISECONDS
                                            );
                                            return;
                                        },
                                        () -> {
                                            // Each policy copy passes onExhausted along, so this
                                            // is the callback set on the starting policy. It is
                                            // invoked only here, at exhaustion. When it is null
                                            // there is no override, and toBillingResult falls back
                                            // to code 6.
                                            FutureUtils.completeAsLeft(
                                                    destinationFuture,
                                                    Failure.Exhausted.getInstance()
                                                            .withBillingResultOverride(
                                                                    currentAttempt.getOnExhausted() != null
                                                                        ? currentAttempt.getOnExhausted().get()
                                                                        : null
                                                            )
                                            );
                                            return;
                                        }
                                );
                                return;
                            } else if (action instanceof Action.Terminate) {
                                FutureUtils.completeAsLeft(
                                        destinationFuture,
                                        Failure.Terminated.of((Action.Terminate) action)
                                );
                                return;
                            } else {
                                // Action has an implicit public constructor, so other subclasses
                                // can exist; any of them aborts the run instead of retrying.
                                FutureUtils.completeAsLeft(destinationFuture,
                                        new Failure.Aborted(Error.of(
                                                "Unsupported async retry scheduler action: \'%s\'",
                                                action.getClass().getSimpleName()
                                        ))
                                );
                                return;
                            }
                        },
                        (T success) -> {
                            FutureUtils.completeAsRight(destinationFuture, success);
                            return;
                        }
                );
            } catch (Throwable unexpectedException) {
                FutureUtils.completeAsLeft(
                        destinationFuture,
                        new Failure.Aborted(
                                Error.of(unexpectedException, "Async retry scheduler has caught an exception")
                        )
                );
                return;
            }
        });

        return destinationFuture;
    }


    abstract static class IRetryAttempt {
        /**
         * The wait before this attempt runs. The starting policy's value is never used, because
         * the first run starts at once.
         */
        abstract float getTimeoutInSecs();

        @Nullable abstract Supplier<BillingResult> getOnExhausted();

        @NonNull abstract public RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted);

        /** Either returns an empty result once the policy is exhausted, or a <br>
         *  new `{@code} IRetryAttempt' instance, for which `{@code} getTimeoutInSecs' <br>
         *  would return the time to wait until the next attempt. */
        @NonNull abstract Optional<IRetryAttempt> tryAgain();
    }


    /**
     * A retry policy with an optional callback that produces a billing result <br>
     * upon exhausting all attempts. <br>
     * Immutable variations produce the next attempt as a new policy instance.
     */
    public abstract static class RetryPolicy extends IRetryAttempt {
        // Optional callback configured with the policy to produce a custom billing result upon
        // the exhaustion of all the attempts.
        @Nullable private final Supplier<BillingResult> onExhausted;

        protected RetryPolicy(@Nullable Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }

        /**
         * Creates a new immutable policy wrapper <br>
         * that executes the given function a predetermined amount of times <br>
         * { @code maxAttempts}, using the given { @code delaySec} delay between attempts.
         */
        @NonNull
        public static Constant forConstant(int maxAttempts, float delaySec) {
            // Starts at attempt index 0 with no onExhausted callback; withOnExhausted returns a
            // copy with one.
            return new Constant(0, maxAttempts, delaySec, null);
        }

        /**
         * Starts at attempt index 0 with a zero delay. The first retry then waits startDelaySec ·
         * e⁰ = startDelaySec.
         */
        @NonNull
        public static Exponential forExponential(
                float startDelaySec,
                float maxDelaySec,
                float randomDelaySec,
                @Nullable Integer maxAttempts) {
            return new Exponential(
                    startDelaySec,
                    maxDelaySec,
                    randomDelaySec,
                    maxAttempts,
                    0,
                    0.0f,
                    null
            );
        }

        @NonNull
        public static RetryPolicy fromProfile(@NonNull RetryProfile retryProfile) {
            // Profile intervals in milliseconds become float seconds, e.g. 1500 becomes 1.5. A
            // missing max interval or random extra becomes -1.0f, and a non-positive random extra
            // disables the random component.
            RetryPolicy policy = retryProfile.fold(
                    uniform -> forConstant(
                            uniform.getMaxNumAttempts(),
                            (float) uniform.getIntervalMillis() / 1000.0f
                    ),
                    backoff -> forExponential(
                            (float) backoff.getBaseIntervalMillis() / 1000.0f,
                            backoff.getMaxIntervalMillis() != null
                                ? backoff.getMaxIntervalMillis() / 1000.0f
                                : -1.0f,
                            backoff.getMaxRandomExtraDelayMillis() != null
                                ? backoff.getMaxRandomExtraDelayMillis() / 1000.0f
                                : -1.0f,
                            backoff.getMaxNumAttempts()
                    )
            );
            // The method promises a non-null policy, so a fold branch yielding null fails here.
            Objects.requireNonNull(policy);
            return policy;
        }

        @NonNull
        public static RetryPolicy fromRetryPolicies(
                @Nullable RetryPolicies retryPolicies,
                @NonNull Function<RetryPolicies, RetryProfile> findRetryProfile,
                @Nullable Supplier<RetryProfile> defaultRetryProfileSupplier
        ) {
            // Lookup order is the profile from findRetryProfile, then the policies' default
            // override, then defaultRetryProfileSupplier, then the built-in default policy. A null
            // input or result at any step falls through to the next.
            return OptionalUtils.or(
                    Optional
                            .ofNullable(retryPolicies)
                            .flatMap(policies -> {
                                @Nullable RetryProfile potentialProfile =
                                        findRetryProfile.apply(policies);
                                if (potentialProfile == null) {
                                    potentialProfile = policies.getDefaultRetryProfileOverride();
                                }
                                return Optional.ofNullable(potentialProfile);
                            }),
                    () -> Optional
                            .ofNullable(defaultRetryProfileSupplier)
                            .flatMap(supplier -> Optional.ofNullable(supplier.get()))
            )
                    .map(RetryPolicy::fromProfile)
                    .orElseGet(DefaultRetryPolicyHolder::getDefault);
        }

        @Nullable Supplier<BillingResult> getOnExhausted() {
            return onExhausted;
        }


        /**
         * Retry policy that postpones subsequent attempts using an exponential delay. <br>
         * The delay before the next attempt is
         * min({ @code baseDelayInSecs * Math.exp(attemptIndex)}, { @code maxDelayInSecs}), <br>
         * or { @code maxDelayInSecs} once the previous delay has reached it.
         */
        public static final class Exponential extends RetryPolicy {
            private final float baseDelayInSecs;
            private final float maxDelayInSecs;
            private final float maxRandomExtraDelayInSecs;
            @Nullable private final Integer maxNumAttempts;

            private final int attemptIndex;
            private final float nextDelayInSecs;

            private Exponential(
                    float baseDelayInSecs,
                    float maxDelayInSecs,
                    float maxRandomExtraDelayInSecs,
                    @Nullable Integer maxNumAttempts,
                    int attemptIndex,
                    float nextDelayInSecs,
                    @Nullable Supplier<BillingResult> onExhausted
            ) {
                super(onExhausted);
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttempts;

                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }

            /**
             * Formatted with the default locale, so decimal separators vary; it feeds the
             * re-scheduling debug log.
             */
            @NonNull
            @Override
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                        Exponential.class.getSimpleName(),
                        attemptIndex,
                        nextDelayInSecs,
                        maxNumAttempts != null ? String.valueOf(maxNumAttempts) : "<unlimited>",
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs
                );
            }

            @NonNull @Override
            Optional<IRetryAttempt> tryAgain() {
                int nextTriesCount = attemptIndex + 1;
                // maxNumAttempts counts retries after the first run. With 3, indices 1 to 3 are
                // allowed and the fourth TryAgain exhausts. Null means no limit.
                if (maxNumAttempts != null && nextTriesCount > maxNumAttempts) {
                    return Optional.empty();
                }

                // A random extra delay in seconds, e.g. |Uniform(0, maxRandomExtraDelayInSecs)|.
                //  When |maxRandomExtraDelayInSecs <= 0|, the value is always |0.0f|.
                float randomExtraDelayInSecs = 0.0f;
                if (maxRandomExtraDelayInSecs > 0.0f) {
                    randomExtraDelayInSecs = MiscUtils.randomInclusive(maxRandomExtraDelayInSecs);
                }

                // The max delay is only used directly when it is set (a missing one is -1) and
                //  the combined limit |maxDelayInSecs + randomExtraDelayInSecs| is positive.
                boolean isNextDelayExceedLimit = false;
                if (maxDelayInSecs >= 0.0f && maxDelayInSecs + randomExtraDelayInSecs > 0.0f) {
                    isNextDelayExceedLimit = nextDelayInSecs >= maxDelayInSecs;
                }

                // Worked example with base 0.5 and max 3.0: index 0 gives 0.5, index 1 gives 0.5·e
                // ≈ 1.36, and index 2 gives 0.5·e² ≈ 3.69, clamped to 3.0. From then on the stored
                // delay equals the max and is reused without computing Math.exp.
                final double newDelay = (isNextDelayExceedLimit)
                        ? maxDelayInSecs
                        : baseDelayInSecs * Math.exp(attemptIndex);

                RetryPolicy copy = new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        nextTriesCount,
                        (float) (maxDelayInSecs >= 0.0f ? Math.min(newDelay, maxDelayInSecs) : newDelay),
                        getOnExhausted()
                );

                return Optional.of(copy);
            }

            /**
             * The delay computed when this attempt was created; a fresh policy from forExponential
             * holds 0.
             */
            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }

            /**
             * Keeps the attempt index and pending delay, so it can be applied mid-chain; only the
             * callback changes.
             */
            @NonNull @Override
            public RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted) {
                return new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        attemptIndex,
                        nextDelayInSecs,
                        onExhausted
                );
            }
        }


        /**
         * Retry policy that postpones subsequent attempts using a constant delay.
         */
        public static final class Constant extends RetryPolicy {
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            private Constant(
                    int attemptIndex,
                    int maxNumAttempts,
                    float delayBetweenAttemptsInSecs,
                    @Nullable Supplier<BillingResult> onExhausted
            ) {
                super(onExhausted);
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }

            @NonNull
            @Override
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        Constant.class.getSimpleName(),
                        attemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs
                );
            }

            @NonNull @Override
            Optional<IRetryAttempt> tryAgain() {
                int nextTriesCount = attemptIndex + 1;
                // maxNumAttempts counts every run, including the first. With 3, runs have indices
                // 0, 1 and 2, and the third TryAgain exhausts. Values of 1 or less allow no retry.
                boolean canRetry = nextTriesCount < maxNumAttempts;
                return OptionalUtils.of(
                        canRetry,
                        () -> {
                                return new Constant(
                                        nextTriesCount,
                                        maxNumAttempts,
                                        delayBetweenAttemptsInSecs,
                                        getOnExhausted()
                                );
                            }
                );
            }

            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }

            @NonNull @Override
            public RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted) {
                return new Constant(
                        attemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs,
                        onExhausted
                );
            }
        }
    }


    /**
     * Requested action of the worker produced by it upon job termination. <br>
     * An { @code TryAgain} action means that
     * the scheduler is requested to reschedule the last worker again. <br>
     * A { @code Terminate} action means that attempting to re-execute
     * the worker is not desired.
     */
    public abstract static class Action {
        @NonNull
        public static Action.TryAgain forTryAgain() {
            return TryAgain.INSTANCE;
        }

        @NonNull
        public static Action.Terminate forTerminate() {
            return Terminate.INSTANCE;
        }

        @NonNull
        public static Action.Terminate forTerminate(@NonNull String message) {
            return new Terminate(message);
        }

        @NonNull
        public static Action.Terminate forTerminate(@NonNull Error error) {
            return forTerminate(error.message);
        }


        public static final class TryAgain extends Action {
            @NonNull private final static TryAgain INSTANCE = new TryAgain();
        }


        public static final class Terminate extends Action {
            @NonNull private final static Terminate INSTANCE = new Terminate();

            @Nullable private final String message;

            private Terminate() {
                this(null);
            }

            private Terminate(@Nullable String message) {
                this.message = message;
            }

            @NonNull
            public Optional<String> getMessage() {
                return Optional.ofNullable(message);
            }
        }
    }


    /**
     * A cancellable async job control point shared between a <br>
     * caller and a background task. <br>
     * Thread-safe object that may only change its state once, <br>
     * from not cancelled to cancelled.
     */
    public static final class Canceller {
        /**
         * One-way flag: cancel() only sets true and nothing resets it. After cancelling, passing
         * the canceller to a new run yields Cancelled immediately.
         */
        @NonNull private final AtomicBoolean cancelled = new AtomicBoolean(false);

        @AnyThread
        private boolean isCancelled() {
            return cancelled.get();
        }

        @AnyThread
        public void cancel() {
            cancelled.set(true);
        }

        private final static class DefaultInstanceHolder {
            @NonNull
            public static final Canceller INSTANCE = new Canceller();
        }
    }

    /** A failed outcome of an async retry scheduler run. */
    public abstract static class Failure {
        /**
         * Anything not Aborted, Exhausted or Terminated is cast to Cancelled. A new Failure
         * subclass must be handled here, or fold throws ClassCastException.
         */
        public <T> T fold(
                @NonNull Function<Aborted, T> onAborted,
                @NonNull Function<Exhausted, T> onExhausted,
                @NonNull Function<Terminated, T> onTerminated,
                @NonNull Function<Cancelled, T> onCancelled
        ) {
            if (this instanceof Aborted) {
                return onAborted.apply((Aborted) this);
            } else if (this instanceof Exhausted) {
                return onExhausted.apply((Exhausted) this);
            } else if (this instanceof Terminated) {
                return onTerminated.apply((Terminated) this);
            } else {
                return onCancelled.apply((Cancelled) this);
            }
        }

        @NonNull
        public BillingResult toBillingResult() {
            // Aborted uses its error's result, and Exhausted uses its override or else code 6.
            // Terminated gives code 6 with its message, and Cancelled gives USER_CANCELED.
            return fold(
                    (Aborted aborted) -> aborted.error.toBillingResult(),
                    (Exhausted exhausted) -> exhausted.getBillingResultOverride()
                        .orElse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Exhausted all retries")),
                    (Terminated terminated) -> BillingResult.create(
                            BillingClient.BillingResponseCode.ERROR, terminated.toString()
                    ),
                    (Cancelled cancelled) -> BillingResultHelper.USER_CANCELED
            );
        }

        @NonNull
        public Error toError() {
            return fold(
                    (Aborted aborted) -> aborted.error,
                    (Exhausted exhausted) -> Error.of("Exhausted all retries"),
                    (Terminated terminated) -> Error.of(terminated.toString()),
                    (Cancelled cancelled) -> Error.of("Retry was cancelled")
            );
        }

        /**
         * A processing termination condition (typically a negative one, e.g. { @code error}) <br>
         * that is NOT caused by the retry scheduler but rather by <br> the processing function.
         */
        public final static class Terminated extends Failure {
            @Nullable
            private final String message;

            private Terminated() {
                this(null);
            }

            private Terminated(@Nullable String message) {
                this.message = message;
            }

            @NonNull
            public static Terminated getDefault() {
                return DefaultInstanceHolder.getInstance();
            }

            @NonNull
            public static Terminated of(@NonNull Action.Terminate action) {
                // A message yields a new Terminated; no message yields the shared default
                // instance.
                return OptionalUtils.fold(action.getMessage(), Terminated::new, DefaultInstanceHolder::getInstance);
            }

            @NonNull
            public Optional<String> getMessage() {
                return NonEmptyString.of(message).map(NonEmptyString::getString);
            }

            @NonNull @Override
            public String toString() {
                return getMessage().orElse("Terminated");
            }

            private final static class DefaultInstanceHolder {
                @NonNull
                public static Failure.Terminated getInstance() {
                    return INSTANCE;
                }

                @NonNull
                private static final Failure.Terminated INSTANCE = new Failure.Terminated();
            }
        }

        /** The retry scheduler reached the maximum number of attempts and gave up. */
        public final static class Exhausted extends Failure {
            @Nullable
            private final BillingResult billingResultOverride;

            private Exhausted(@Nullable BillingResult billingResultOverride) {
                this.billingResultOverride = billingResultOverride;
            }

            @NonNull
            public static Exhausted getInstance() {
                return InstanceHolder.getInstance();
            }

            @NonNull
            Optional<BillingResult> getBillingResultOverride() {
                return Optional.ofNullable(billingResultOverride);
            }

            @NonNull @Override
            public String toString() {
                return "Exhausted";
            }

            /**
             * Returns a new instance, leaving the shared one without an override.
             */
            @NonNull
            public Exhausted withBillingResultOverride(@Nullable BillingResult billingResultOverride) {
                return new Exhausted(billingResultOverride);
            }

            private final static class InstanceHolder {
                @NonNull
                public static Failure.Exhausted getInstance() {
                    return INSTANCE;
                }

                @NonNull
                private static final Failure.Exhausted INSTANCE = new Failure.Exhausted(null);
            }
        }

        /** The processing was cancelled by the caller. */
        public final static class Cancelled extends Failure {
            private final static class InstanceHolder {
                @NonNull
                public static Failure.Cancelled getInstance() {
                    return INSTANCE;
                }

                @NonNull
                private static final Failure.Cancelled INSTANCE = new Failure.Cancelled();
            }
        }

        /** The retry scheduler has failed with an internal error. */
        public final static class Aborted extends Failure {
            @NonNull public final Error error;

            Aborted(@NonNull Error error) {
                this.error = error;
            }

            @NonNull
            @Override
            public String toString() {
                return "Aborted: " + error;
            }
        }
    }

    private final static class DefaultRetryPolicyHolder {
        /**
         * A default retry policy to use when no policy or profile is given. <br>
         * The default policy schedules up to 3 exponential attempts within the given boundaries.
         */
        @NonNull
        public static RetryPolicy getDefault() {
            return INSTANCE;
        }


        /**
         * Worked example: one immediate run, then retries after 0.5 s, about 1.36 s and 3.0 s. A
         * fourth TryAgain yields Exhausted with no override. The 0.10 random value only enters the
         * limit check.
         */
        @NonNull
        private static final RetryPolicy INSTANCE = RetryPolicy.forExponential(
                0.50f,  // initialDelay
                3.00f,  // maxWaitTime
                0.10f,  // randomDelayExceeding
                3       // maxAttempts
        );
    }
}
