/*
 * Static helpers that chain CompletableFuture stages, many of them over Either and Optional
 * results. Nearly every combinator ends in map or flatMap, which run the callback asynchronously
 * on the given executor, or on the default async pool when the executor is null. The list
 * combiners (join, sequence, parallel) fold futures through append and concat, which chain
 * flatMapRight and mapRight so that a Left stops the rest of the chain. The retry driver wraps
 * AsyncRetryScheduler.run and keeps the last Left in shared state. The timeout helpers share one
 * single-thread scheduler and hand their follow-up work to voidAsync.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;

/**
 * Only static members and package-private visibility, so only this package calls these helpers,
 * and there is no instance state.
 */
final class FutureUtils {

    /**
     * Built once and returned by completedAsFalse on every call, so no caller may complete,
     * obtrude or otherwise change it.
     */
    @NonNull
    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_FALSE = CompletableFuture.completedFuture(false);

    @NonNull
    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_TRUE = CompletableFuture.completedFuture(true);

    /**
     * A single thread serves every timeout and scheduleTimeout task, one after another, so each
     * task only checks or cancels and then hands real work to voidAsync.
     */
    @NonNull
    private static final ScheduledExecutorService TIMEOUT_SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    @NonNull
    public static <T> CompletableFuture<List<T>> all(
        @NonNull final List<CompletableFuture<T>> futures, @Nullable final ExecutorService executor
    ) {
        // allOf completes only after every input completes, so each join in the mapper returns at
        // once. If any input fails, allOf fails and the mapper is skipped, so the list keeps the
        // input order and is built only when all succeed.
        return map(
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])),
            ignore -> futures.stream().map(future -> future.join()).collect(Collectors.toList()),
            executor
        );
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, List<B>>> append(
        @NonNull final CompletableFuture<Either<A, List<B>>> future,
        @NonNull final CompletableFuture<Either<A, B>> anotherFuture,
        @Nullable final ExecutorService executor
    ) {
        // The second future is read only after the first yields a Right list. A Left from the
        // first passes through unchanged and the second result is ignored, so the leftmost Left
        // wins.
        return
            flatMapRight(
                future,
                xs -> mapRight(anotherFuture, x -> ListUtils.append(xs, x), executor),
                executor
            );
    }

    @NonNull
    public static <T> CompletableFuture<T> async(
        @NonNull final Supplier<T> supplier, @Nullable final ExecutorService executor
    ) {
        // Without an executor, supplyAsync uses the common ForkJoinPool. The returned future is
        // the whenComplete stage, which carries the same value or failure, so callers still see
        // the exception after it is logged.
        return
            (executor != null ? CompletableFuture.supplyAsync(supplier, executor)
                              : CompletableFuture.supplyAsync(supplier)
            ).whenComplete((v, throwable) -> {
                // Only failures are logged here; a normal result, null included, passes on without
                // a log line.
                if (throwable != null) {
                    Logger.warnD(throwable, "Uncaught throwable in async task");
                }
            });
    }

    public static <T> void bridge(
        @NonNull final CompletableFuture<T> fromFuture,
        @NonNull final CompletableFuture<T> toFuture,
        @Nullable final ExecutorService executor
    ) {
        // Only a normal result is forwarded. complete is a no-op if toFuture is already done, and
        // an exceptional completion of fromFuture never reaches the consumer.
        ifCompleted(fromFuture, toFuture::complete, executor);
    }


    public static <B> void completeAsError(
        @NonNull final CompletableFuture<Either<Error, B>> future, @NonNull final String errorLabel
    ) {
        // Like every completeAs helper, this does nothing if the future has already completed,
        // because CompletableFuture.complete then returns false.
        completeAsLeft(future, Error.of(errorLabel));
    }

    public static <B> void completeAsError(
        @NonNull final CompletableFuture<Either<Error, B>> future,
        @NonNull final String errorLabel,
        @Nullable final Throwable throwable
    ) {
        completeAsLeft(future, Error.of(throwable, errorLabel));
    }

    public static <A, B> void completeAsLeft(
        @NonNull final CompletableFuture<Either<A, B>> future, @NonNull final A a
    ) {
        future.complete(Either.left(a));
    }

    public static <A, B> void completeAsRight(
        @NonNull final CompletableFuture<Either<A, B>> future, @NonNull final B b
    ) {
        future.complete(Either.right(b));
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <T> CompletableFuture<T> completed(@NonNull final T value) {
        return CompletableFuture.completedFuture(value);
    }

    @NonNull
    public static CompletableFuture<Boolean> completedAsFalse() {
        // Returns the same instance every time, so identity checks between two calls hold and the
        // shared future must stay untouched.
        return COMPLETABLE_FUTURE_FALSE;
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(@NonNull final A a) {
        return CompletableFuture.completedFuture(Either.left(a));
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> CompletableFuture<Either<A, B>> completedAsRight(@NonNull final B b) {
        return CompletableFuture.completedFuture(Either.right(b));
    }

    @NonNull
    public static CompletableFuture<Boolean> completedAsTrue() {
        return COMPLETABLE_FUTURE_TRUE;
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, List<B>>> concat(
        @NonNull final CompletableFuture<Either<A, List<B>>> future,
        @NonNull final CompletableFuture<Either<A, List<B>>> anotherFuture,
        @Nullable final ExecutorService executor
    ) {
        // Both list futures are awaited in order: a Left from the first wins at once, otherwise
        // the result is the second's Left or the two lists joined by ListUtils.concat.
        return
            flatMapRight(
                future,
                xs1 -> mapRight(anotherFuture, xs2 -> ListUtils.concat(xs1, xs2), executor),
                executor
            );
    }

    @NonNull
    @Contract(pure = true, value = " -> new")
    public static <T> CompletableFuture<T> deferred() {
        // A new, uncompleted future, meant to be completed later through completeAsLeft,
        // completeAsRight, completeAsError or bridge.
        return new CompletableFuture<>();
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<Unit, B>> dropLeft(
        @NonNull final CompletableFuture<Either<A, B>> future, @Nullable final ExecutorService executor
    ) {
        // Any Left value is replaced by the unit Left while a Right passes through, so callers
        // keep the success value but lose the error detail.
        return map(future, either -> either.flatMapLeft(a -> Either.leftUnit()), executor);
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, Unit>> dropRight(
        @NonNull final CompletableFuture<Either<A, B>> future, @Nullable final ExecutorService executor
    ) {
        return map(future, either -> either.flatMapRight(b -> Either.rightUnit()), executor);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> flatMap(
        @NonNull final CompletableFuture<T> future, @NonNull final Function<T, CompletableFuture<U>> mapper
    ) {
        return flatMap(future, mapper, null);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> flatMap(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Function<T, CompletableFuture<U>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // thenComposeAsync always runs the mapper on another task, even when the future is already
        // done, so the mapper never runs on the caller's thread.
        return executor != null ? future.thenComposeAsync(mapper, executor)
                                : future.thenComposeAsync(mapper);
    }

    @NonNull
    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, CompletableFuture<Either<A1, B>>> mapper
    ) {
        return flatMapLeft(future, mapper, null);
    }

    @NonNull
    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, CompletableFuture<Either<A1, B>>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // The mapper runs only for a Left; a Right is rewrapped by completedAsRight with its value
        // unchanged, so only the error side can start further async work.
        return flatMap(future, either -> either.fold(mapper, FutureUtils::completedAsRight), executor);
    }

    @NonNull
    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, CompletableFuture<Either<A, B1>>> mapper
    ) {
        return flatMapRight(future, mapper, null);
    }

    @NonNull
    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, CompletableFuture<Either<A, B1>>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // The mirror of flatMapLeft: a Left is rewrapped unchanged and the mapper runs only for a
        // Right. This is the short-circuit that append, concat and join rely on.
        return flatMap(future, either -> either.fold(FutureUtils::completedAsLeft, mapper), executor);
    }

    @NonNull
    public static <T, U> CompletableFuture<Optional<U>> flatMapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, CompletableFuture<Optional<U>>> mapper
    ) {
        return flatMapT(future, mapper, null);
    }

    @NonNull
    public static <T, U> CompletableFuture<Optional<U>> flatMapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, CompletableFuture<Optional<U>>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // An empty Optional becomes an already completed empty result without calling the mapper;
        // a present value goes to the mapper, whose future is flattened in.
        return
            flatMap(
                future,
                option ->
                    OptionalUtils.fold(
                        option, mapper, () -> CompletableFuture.completedFuture(Optional.empty())
                    ),
                executor
            );
    }

    public static <A, B, U> CompletableFuture<U> fold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, ? extends U> leftMapper,
        @NonNull final Function<B, ? extends U> rightMapper
    ) {
        return fold(future, leftMapper, rightMapper, null);
    }

    public static <A, B, U> CompletableFuture<U> fold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, ? extends U> leftMapper,
        @NonNull final Function<B, ? extends U> rightMapper,
        @Nullable final ExecutorService executor
    ) {
        // Both branches produce the same type U, so the Either is collapsed into one value. An
        // exceptional input future skips both mappers and fails the result.
        return map(future, either -> either.fold(leftMapper, rightMapper), executor);
    }

    public static <T> void ifCompleted(
        @NonNull final CompletableFuture<T> future, @NonNull final Consumer<? super T> consumer
    ) {
        ifCompleted(future, consumer, null);
    }

    public static <T> void ifCompleted(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Consumer<? super T> consumer,
        @Nullable final ExecutorService executor
    ) {
        // thenAcceptAsync calls the consumer only on a normal completion. The returned stage is
        // discarded, so an exception from the source or from the consumer is not reported here.
        if (executor != null) {
            future.thenAcceptAsync(consumer, executor);
        } else {
            future.thenAcceptAsync(consumer);
        }
    }

    public static <A, B> void ifLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> consumer
    ) {
        ifLeft(future, consumer, null);
    }

    public static <A, B> void ifLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> consumer,
        @Nullable final ExecutorService executor
    ) {
        if (executor != null) {
            // The consumer runs only when the completed Either is a Left; a Right or an
            // exceptional completion triggers nothing.
            future.thenAcceptAsync(either -> either.ifLeft(consumer), executor);
        } else {
            future.thenAcceptAsync(either -> either.ifLeft(consumer));
        }
    }

    public static <A, B> void ifRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super B> consumer
    ) {
        ifRight(future, consumer, null);
    }

    public static <A, B> void ifRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super B> consumer,
        @Nullable final ExecutorService executor
    ) {
        if (executor != null) {
            future.thenAcceptAsync(either -> either.ifRight(consumer), executor);
        } else {
            future.thenAcceptAsync(either -> either.ifRight(consumer));
        }
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, List<B>>> join(
        @NonNull final List<CompletableFuture<Either<A, B>>> futures, @Nullable final ExecutorService executor
    ) {
        // Starts from a completed Right of an empty list and appends each future in list order.
        // For results [Right 1, Left e, Right 2] the accumulator goes Right[] to Right[1] to Left
        // e and stays Left e. The concat combiner is used only by a parallel stream.
        return futures.stream().reduce(
            completedAsRight(Collections.emptyList()),
            (acc, future) -> append(acc, future, executor),
            (acc1, acc2) -> concat(acc1, acc2, executor)
        );
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, List<B>>> join(
        @NonNull final CompletableFuture<Either<A, B>> future1,
        @NonNull final CompletableFuture<Either<A, B>> future2,
        @Nullable final ExecutorService executor
    ) {
        // A Left from future1 is returned without reading future2. Otherwise the result is
        // future2's Left or a two-element list; List.of rejects null, so a null Right value fails
        // the result.
        return flatMapRight(future1, a -> mapRight(future2, b -> List.of(a, b), executor), executor);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> map(
        @NonNull final CompletableFuture<T> future, @NonNull final Function<T, U> mapper
    ) {
        return map(future, mapper, null);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> map(
        @NonNull final CompletableFuture<T> future,
        @NonNull final Function<T, U> mapper,
        @Nullable final ExecutorService executor
    ) {
        // thenApplyAsync skips the mapper when the future fails, so the exception passes through
        // to the returned stage.
        return executor != null ? future.thenApplyAsync(mapper, executor)
                                : future.thenApplyAsync(mapper);
    }

    @NonNull
    public static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, A1> leftMapper,
        @NonNull final Function<B, B1> rightMapper,
        @NonNull final ExecutorService executor
    ) {
        // Unlike the other mappers, this needs a non-null executor, because it calls the executor
        // overload of thenApplyAsync directly.
        return future.thenApplyAsync(either -> either.mapBoth(leftMapper, rightMapper), executor);
    }

    @NonNull
    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future, @NonNull final Function<A, A1> mapper
    ) {
        return mapLeft(future, mapper, null);
    }

    @NonNull
    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<A, A1> mapper,
        @Nullable final ExecutorService executor
    ) {
        return map(future, either -> either.mapLeft(mapper), executor);
    }

    @NonNull
    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(
        @NonNull final CompletableFuture<Either<A, B>> future, @NonNull final Function<B, B1> mapper
    ) {
        return mapRight(future, mapper, null);
    }

    @NonNull
    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Function<B, B1> mapper,
        @Nullable final ExecutorService executor
    ) {
        return map(future, either -> either.mapRight(mapper), executor);
    }

    @NonNull
    public static <T, U> CompletableFuture<Optional<U>> mapT(
        @NonNull final CompletableFuture<Optional<T>> future, @NonNull final Function<T, U> mapper
    ) {
        return mapT(future, mapper, null);
    }

    @NonNull
    public static <T, U> CompletableFuture<Optional<U>> mapT(
        @NonNull final CompletableFuture<Optional<T>> future,
        @NonNull final Function<T, U> mapper,
        @Nullable final ExecutorService executor
    ) {
        // Optional.of rejects null, so a mapper that returns null fails the resulting future with
        // a NullPointerException, not an empty Optional.
        return
            flatMapT(
                future, value -> CompletableFuture.completedFuture(Optional.of(mapper.apply(value))), executor
            );
    }

    @NonNull
    public static <A, B, C> CompletableFuture<Either<A, List<B>>> parallel(
        @NonNull final Collection<C> collection,
        @NonNull final Function<C, CompletableFuture<Either<A, B>>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // Collecting the list calls the mapper for every element before join runs, so all requests
        // start at once; join then only orders the results and picks the first Left.
        return join(collection.stream().map(mapper).collect(Collectors.toList()), executor);
    }

    /**
     * Retries the request while its BillingResult error is recoverable.
     */
    @AnyThread
    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
        @NonNull final Supplier<CompletableFuture<Either<BillingResult, T>>> request,
        @Nullable final AsyncRetryScheduler.Canceller canceller,
        @Nullable final ExecutorService processorExecutor
    ) {
        return runWithRetry(request, null, canceller, processorExecutor);
    }

    /**
     * Retries the request under the given policy while its BillingResult error is recoverable.
     */
    @AnyThread
    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
        @NonNull final Supplier<CompletableFuture<Either<BillingResult, T>>> request,
        @Nullable final AsyncRetryScheduler.RetryPolicy policy,
        @Nullable final AsyncRetryScheduler.Canceller canceller,
        @Nullable final ExecutorService processorExecutor
    ) {
        return runWithRetry(
            request,
            BillingResult::isRecoverable,
            AsyncRetryScheduler.Failure::toBillingResult,
            policy,
            canceller,
            processorExecutor
        );
    }

    @AnyThread
    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
        @NonNull final Supplier<CompletableFuture<Either<BillingResult, T>>> request,
        @Nullable final AsyncRetryScheduler.RetryPolicy policy,
        @Nullable final ExecutorService processorExecutor
    ) {
        return runWithRetry(request, policy, null, processorExecutor);
    }

    @AnyThread
    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
        @NonNull final Supplier<CompletableFuture<Either<BillingResult, T>>> request,
        @Nullable final ExecutorService processorExecutor
    ) {
        return runWithRetry(request, null, null, processorExecutor);
    }

    /**
     * Generic retry driver. Calls `request` until it returns `Either.Right`,
     * `shouldRetryOnError(a)` returns false, or the scheduler gives up. When it gives up, returns
     * `Either.Left` of the last error seen, or of `toErrorType(failure)` if there was none.
     */
    @AnyThread
    @NonNull
    static <A, T> CompletableFuture<Either<A, T>> runWithRetry(
        @NonNull final Supplier<CompletableFuture<Either<A, T>>> request,
        @NonNull final Predicate<A> shouldRetryOnError,
        @NonNull final Function<AsyncRetryScheduler.Failure, A> toErrorType,
        @Nullable final AsyncRetryScheduler.RetryPolicy policy,
        @Nullable final AsyncRetryScheduler.Canceller canceller,
        @Nullable final ExecutorService processorExecutor
    ) {
        // Written by attempt callbacks that may run on different threads and read by the final
        // mapper. It keeps only the latest error, since each failed attempt overwrites it.
        final AtomicReference<A> lastErrHolder = new AtomicReference<>();
        return
            FutureUtils.map(
                AsyncRetryScheduler.run(
                    policy,
                    canceller,
                    () ->
                        FutureUtils.flatMap(request.get(), either ->
                            either.fold(
                                a -> {
                                    Logger.errorD(a.toString());
                                    // Recorded before the retry decision, so even a retryable
                                    // error is remembered if the scheduler later stops without
                                    // another attempt.
                                    lastErrHolder.set(a);
                                    // The error is not returned to the scheduler; a Left carrying
                                    // a retry or terminate action is returned instead, and a Right
                                    // result is wrapped whole as the Right the scheduler passes
                                    // back.
                                    return
                                        completedAsLeft(
                                        shouldRetryOnError.test(a) ?
                                            AsyncRetryScheduler.Action.forTryAgain() :
                                            AsyncRetryScheduler.Action.forTerminate()
                                    );
                                },
                                b -> completedAsRight(either)
                            ), processorExecutor
                        )
                ),
                either -> either.getRightOr(failure -> {
                    // If the scheduler ends without a Right, the last request error takes
                    // precedence. For example, errors e1 then e2 followed by a stop give Left e2;
                    // toErrorType converts the scheduler failure only when no attempt ever
                    // produced a Left.
                    final A a = lastErrHolder.get();
                    return Either.left(a != null ? a : toErrorType.apply(failure));
                }),
                processorExecutor
            );
    }

    @AnyThread
    public static <T> void scheduleTimeout(
        @NonNull final CompletableFuture<T> future,
        final long delay,
        @NonNull final TimeUnit unit,
        @NonNull final Runnable thenDo,
        @Nullable final ExecutorService executor
    ) {
        // Unlike timeout, this never cancels the future; after the delay it only checks whether
        // the future is done.
        TIMEOUT_SCHEDULER.schedule(
            () -> {
                try {
                    // isDone is also true for exceptional or cancelled futures, so thenDo runs
                    // only when the future is still pending. It runs through voidAsync so that a
                    // slow thenDo does not hold the shared scheduler thread.
                    if (!future.isDone()) {
                        voidAsync(thenDo, executor);
                    }
                } catch (Throwable t) {
                    Logger.warnD(t, "scheduleTimeout: scheduler-thread body threw");
                }
            }, delay, unit
        );
    }

    /**
     * Applies `mapper` to every element and collects the Right values in order. The result is
     * the first Left in order, if any.
     */
    @NonNull
    public static <A, B, C> CompletableFuture<Either<A, List<B>>> sequence(
        @NonNull final Collection<C> collection,
        @NonNull final Function<C, CompletableFuture<Either<A, B>>> mapper,
        @Nullable final ExecutorService executor
    ) {
        // The mapper is applied to each element as the reduce visits it, so every request starts
        // during this call; the append chain then reads the results in collection order.
        return
            collection.stream().reduce(
                completedAsRight(Collections.emptyList()),
                (acc, next) -> append(acc, mapper.apply(next), executor),
                (acc1, acc2) -> concat(acc1, acc2, executor)
            );
    }

    /*
     * Bounded fixed-window parallel driver:
     * Caps in-flight parallelism at `parallelism` suppliers. When `parallelism <= 0` or
     * `parallelism >= suppliers.size()`, falls back to unbounded `all` semantics.
     *
     * Driver is sequential-by-index: each completed supplier triggers the next index from the
     * shared sequence. On a failure, the returned CompletableFuture completes exceptionally
     * with the captured throwable.
     */
    @NonNull
    public static <T> CompletableFuture<List<T>> windowed(
        @NonNull final List<Supplier<CompletableFuture<T>>> suppliers,
        final int parallelism,
        @Nullable final ExecutorService executor
    ) {
        final int size = suppliers.size();
        // This branch also covers an empty list, since any parallelism is then zero or more than
        // the size, and all over no futures completes at once with an empty list.
        if (parallelism <= 0 || parallelism >= size) {
            return all(
                suppliers.stream().map(Supplier::get).collect(Collectors.toList()), executor
            );
        }
        // Filled with nulls so that set works at any index, whichever supplier finishes first; the
        // list keeps the input order no matter the completion order.
        final List<T> results = new ArrayList<>(Collections.nCopies(size, null));
        // The shared cursor: each getAndIncrement hands out one index, so no supplier is started
        // twice, even when completions arrive on different threads.
        final AtomicInteger nextIndex = new AtomicInteger(0);
        // Counts results not yet stored; the callback that brings it to zero is the one that
        // completes out.
        final AtomicInteger remaining = new AtomicInteger(size);
        final CompletableFuture<List<T>> out = new CompletableFuture<>();
        // A one-element array, because a lambda cannot refer to the local variable it is being
        // assigned to, and the runnable must call itself from its completion callback.
        final Runnable[] scheduleNext = new Runnable[1];
        scheduleNext[0] = () -> {
            final int idx = nextIndex.getAndIncrement();
            // Extra calls after the last index do nothing. With five suppliers and parallelism
            // two, indices 0 and 1 start first, each completion starts the next, and the calls
            // that draw 5 and 6 return here.
            if (idx >= size) return;
            final CompletableFuture<T> next;
            try {
                // A supplier that throws, before it returns a future, fails the whole result at
                // once, and its slot is never filled.
                next = suppliers.get(idx).get();
            } catch (Throwable t) {
                out.completeExceptionally(t);
                return;
            }
            // The callback runs on the thread that completes the future, or right here if it is
            // already done, so the next supplier starts on that thread and not on the executor.
            next.whenComplete((value, throwable) -> {
                if (throwable != null) {
                    out.completeExceptionally(throwable);
                    return;
                }
                results.set(idx, value);
                // The last stored value completes out with the whole list; later failures cannot
                // change it, since complete and completeExceptionally act only once.
                if (remaining.decrementAndGet() == 0) {
                    out.complete(results);
                    return;
                }
                // Each completion starts exactly one new supplier, which keeps at most parallelism
                // futures in flight.
                scheduleNext[0].run();
            });
        };
        // Starts the first parallelism suppliers; parallelism is less than size here, so each of
        // these calls draws a real index.
        for (int i = 0; i < parallelism; i++) {
            scheduleNext[0].run();
        }
        return out;
    }

    /**
     * After `delay` in `unit`, cancels the target future if it has not completed yet; if the
     * cancellation succeeds, the `thenDo` block is run asynchronously.
     *
     * Note:
     * If the target future finishes before that time, `thenDo` is not run.
     */

    @NonNull
    public static <T> CompletableFuture<T> timeout(
        @NonNull final CompletableFuture<T> future,
        final long delay,
        @NonNull final TimeUnit unit,
        @NonNull final Runnable thenDo,
        @Nullable final ExecutorService executor
    ) {
        try {
            TIMEOUT_SCHEDULER.schedule(
                () -> {
                    try {
                        // cancel returns true only if this call moved the still-pending future to
                        // the cancelled state, so thenDo never runs for a future that completed or
                        // was cancelled earlier.
                        if (future.cancel(true)) {
                            voidAsync(thenDo, executor);
                        }
                    } catch (Throwable t) {
                        Logger.warnD(t, "timeout: scheduler-thread for a future threw (" + future + ")");
                    }
                }, delay, unit
            );
        } catch (Throwable t) {
            // If scheduling itself throws, no timeout is armed; the error is logged and the future
            // is still returned.
            Logger.errorD(t, "timeout: failed to schedule a timed out for a future (" + future + ")");
        }
        // The same future is returned, not a copy, so a cancellation caused by the timeout is
        // visible to every holder of it.
        return future;
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(
        @NonNull final CompletableFuture<A> future,
        @NonNull final Function<? super A, Boolean> fulfilled, @NonNull final Supplier<? extends B> tag
    ) {
        return toLeft(future, fulfilled, tag, null);
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(
        @NonNull final CompletableFuture<A> future,
        @NonNull final Function<? super A, Boolean> fulfilled,
        @NonNull final Supplier<? extends B> tag,
        @Nullable final ExecutorService executor
    ) {
        // fulfilled is evaluated on the mapped value, and tag is called only on the other branch.
        // With fulfilled x -> x > 0, a value 5 gives Left 5 and 0 gives Right of tag.get(). A null
        // Boolean fails the future when unboxed.
        return map(future, a -> (fulfilled.apply(a)) ? Either.left(a) : Either.right(tag.get()), executor);
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, B>> toRight(
        @NonNull final CompletableFuture<B> future,
        @NonNull final Function<? super B, Boolean> fulfilled, @NonNull final Supplier<? extends A> tag
    ) {
        return toRight(future, fulfilled, tag, null);
    }

    @NonNull
    public static <A, B> CompletableFuture<Either<A, B>> toRight(
        @NonNull final CompletableFuture<B> future,
        @NonNull final Function<? super B, Boolean> fulfilled,
        @NonNull final Supplier<? extends A> tag,
        @Nullable final ExecutorService executor
    ) {
        // The mirror of toLeft: a true test keeps the value as Right, and a false one calls tag
        // for the Left.
        return map(future, b -> (fulfilled.apply(b)) ? Either.right(b) : Either.left(tag.get()), executor);
    }

    public static CompletableFuture<Void> voidAsync(
        @NonNull final Runnable runnable, @Nullable final ExecutorService executor
    ) {
        // The runnable is wrapped as a supplier that returns null, so it gets the same logging of
        // uncaught throwables as async.
        return async(() -> { runnable.run(); return null; }, executor);
    }

    public static <A, B> void voidFold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> consumeLeft,
        @NonNull final Consumer<? super B> consumeRight
    ) {
        voidFold(future, consumeLeft, consumeRight, null);
    }

    public static <A, B> void voidFold(
        @NonNull final CompletableFuture<Either<A, B>> future,
        @NonNull final Consumer<? super A> consumeLeft,
        @NonNull final Consumer<? super B> consumeRight,
        @Nullable final ExecutorService executor
    ) {
        // Built on ifCompleted, so neither consumer runs if the future completes exceptionally,
        // and any exception they throw is not reported.
        ifCompleted(future, either -> either.voidFold(consumeLeft, consumeRight), executor);
    }
}
