/*
 * Tracks purchases that arrive as Privonor events. An event listener passes payment events to the
 * external handler when their invoice ID was registered by completeBillingFlow. query and consume
 * both hydrate a per-event tally of consumed SKUs once from a durable store, then share one
 * in-flight event query through queryImpl. Each consume records its SKU under the matching event,
 * and once the tally covers every product of that event, the event is consumed on the server and
 * moves to the fully consumed set. stateLock guards the expected invoice IDs and the cached query
 * future, consumedEventsLock guards the tally, and persistTally writes the partial tally to disk
 * after every change.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class PrivonorPurchaseManagerEvents
    extends PrivonorPurchaseManager
{

    /**
     * In-memory consume tally, read and written only while holding consumedEventsLock. An event ID
     * moves from consumedSkusById, through pendingConsumeFuturesById while the server consume
     * runs, into consumedIds once it succeeds.
     */
    private static final class ConsumedEvents
    {

        /**
         * Events whose products are all consumed and whose server consume succeeded. query hides
         * them and recordAndMaybeAck answers them at once.
         */
        @NonNull
        public final Set<Integer> consumedIds = new HashSet<>();

        /**
         * SKUs recorded so far for each event that is not yet fully consumed. This is the part
         * written to and loaded from the durable store.
         */
        @NonNull
        public final Map<Integer, Set<String>> consumedSkusById = new HashMap<>();

        /**
         * Server consume requests in flight, one per event ID. Later consumes for the same event
         * join this future instead of starting a second request.
         */
        @NonNull
        public final Map<Integer, CompletableFuture<Either<BillingResult, Unit>>> pendingConsumeFuturesById = new HashMap<>();

        /**
         * Set to true after the first hydration attempt, even when the user ID can't be extracted,
         * so the store is read at most once per instance.
         */
        public boolean tallyHydrated = false;

        /**
         * User ID taken from the auth token during hydration. While it is null, persistTally saves
         * nothing.
         */
        @Nullable
        public String tallyUserId = null;

    }

    /**
     * Keeps a Privonor token together with its unwrapped original order ID, so consume can pass
     * both through one Optional chain.
     */
    private static final class DecodedTokenWithOriginalOrderId
    {

        @NonNull
        public final DecodedPurchaseTokenPrivonor decodedToken;

        public final long originalOrderId;

        public DecodedTokenWithOriginalOrderId(
            @NonNull final DecodedPurchaseTokenPrivonor decodedToken,
            final long originalOrderId
        )
        {
            this.decodedToken = decodedToken;
            this.originalOrderId = originalOrderId;
        }

    }

    /**
     * Result of one event query, mapping each event ID to its purchases. Events that aren't
     * payments, that fail to convert, or that convert to no purchases have no entry.
     */
    private static final class QueryResultInternal
    {

        @NonNull
        public final Map<Integer, NonEmptyList<Purchase>> purchasesByEventId;

        public QueryResultInternal(
            @NonNull final Map<Integer, NonEmptyList<Purchase>> purchasesByEventId
        )
        {
            this.purchasesByEventId = purchasesByEventId;
        }

    }

    @NonNull
    private final PrivonorEventManager eventManager;

    @NonNull
    private final JWTCache jwtCache;

    @NonNull
    private final ConsumedTallyStore tallyStore;

    /**
     * Null when the config has no query profile for expected purchases. In that case no special
     * profile is ever applied or purged.
     */
    @Nullable
    private final PrivonorEventManager.QueryProfileArgs expectedInvoiceIdsQueryProfileArgs;

    /**
     * The shared in-flight query, guarded by stateLock. It is non-null only between the start of a
     * query and the main-thread callback that clears it.
     */
    @Nullable
    private CompletableFuture<Either<BillingResult, QueryResultInternal>> purchasesFuture = null;

    /**
     * Invoice IDs added by completeBillingFlow and removed by the listener when a matching payment
     * event arrives. Guarded by stateLock.
     */
    @NonNull
    private final Set<Long> expectedInvoiceIds = new HashSet<>();

    @GuardedBy( "consumedEventsLock" )
    @NonNull
    private final ConsumedEvents consumedEvents = new ConsumedEvents();

    @NonNull
    private final Object consumedEventsLock = new Object();

    @NonNull
    private final Object stateLock = new Object();

    PrivonorPurchaseManagerEvents(
        @NonNull final Config.Integration.Privonor.Events config,
        @NonNull final PrivonorEventManager eventManager,
        @NonNull final AppContext context,
        @NonNull final JWTCache jwtCache,
        @NonNull final Consumer<Either<Error, List<Purchase>>> externalFreePurchaseHandler
    )
    {

        this.eventManager = eventManager;
        this.jwtCache = jwtCache;
        // The durable store is keyed by project ID and user ID, both only known later, so loading
        // and saving wait until hydrateTally runs.
        this.tallyStore = ConsumedTallyStore.of( context );

        // The profile args are built once here, so the same instance is passed to both
        // applyQueryProfile and purgeQueryProfile.
        this.expectedInvoiceIdsQueryProfileArgs = (config.getQueryProfileIfExpectingPurchases() != null) ?
            new PrivonorEventManager.QueryProfileArgs( "__internal_expected_invoice_ids_query_profile__", config.getQueryProfileIfExpectingPurchases() ) :
            null;

        // Payment events are forwarded only if their invoice ID was registered by
        // completeBillingFlow(); mangled payment events are consumed right away.
        eventManager.addListener( ( final PrivonorEvent event ) -> {

            @Nullable
            final PrivonorEvent.Payment freePurchase;

            if( event instanceof PrivonorEvent.Payment )
            {

                freePurchase = ( PrivonorEvent.Payment ) event;

            }
            else if( event instanceof PrivonorEvent.OrderPaid )
            {

                // An OrderPaid event carries a Payment inside it, and from here on that Payment is
                // handled the same way as a direct Payment event.
                freePurchase = ( ( PrivonorEvent.OrderPaid ) event ).getEvent();

            }
            else if( event instanceof PrivonorEvent.PaymentMangled )
            {

                Logger.debug(
                    StringUtils.format(
                        "[PrivonorPurchaseManagerEvents] Found a mangled purchase event, consuming it right away (id=%d): %s",
                        event.getId(),
                        event.getJson()
                    )
                );

                // A mangled event can't be turned into purchases, so it is consumed without
                // reaching the handler or the tally.
                return Optional.of( PrivonorEventManager.ListenerResult.CONSUME );

            }
            else
            {

                // Event types other than payments and mangled payments get an empty listener
                // result here.
                freePurchase = null;

            }

            if( freePurchase != null )
            {

                final boolean isExpected;

                if( freePurchase.getInvoiceId().isPresent() )
                {

                    // Removing the ID from the set is also the check. If a second event with the
                    // same invoice ID arrives, the ID is already gone, so that event counts as
                    // unexpected.
                    isExpected = OptionalUtils.contains( freePurchase.getInvoiceId(), ( final Long expectedId ) -> {

                        synchronized( stateLock )
                        {

                            // Read before the removal, so the profile is purged only when the set
                            // goes from non-empty to empty. For example, with the set {7}, event 7
                            // empties the set and purges the profile; a later event 9 finds the
                            // set already empty and purges nothing.
                            final boolean isExpectingInvoiceId = ( expectedInvoiceIds.isEmpty() == false );

                            final boolean isSuccess = expectedInvoiceIds.remove( expectedId );

                            if(
                                (expectedInvoiceIdsQueryProfileArgs != null) &&
                                (isExpectingInvoiceId) &&
                                expectedInvoiceIds.isEmpty()
                            )
                            {

                                Logger.debug( "[PrivonorPurchaseManagerEvents] Not expecting any invoice IDs anymore, disabling the special events query profile.." );

                                eventManager.purgeQueryProfile( expectedInvoiceIdsQueryProfileArgs );

                            }

                            return isSuccess;

                        }

                    } );

                }
                else
                {

                    // Free events, meaning with no invoice ID attached, are implicitly valid
                    // (expected) when the external free purchase handling mode is enabled.
                    isExpected = config.isExternalFreePurchaseHandlingEnabled();

                }

                if( isExpected )
                {

                    // The handler runs on the main thread and receives the toPurchases result
                    // unchanged, including a Left error.
                    MainThreadScheduler.schedule( () -> externalFreePurchaseHandler.accept( freePurchase.toPurchases() ) );

                }
                else
                {

                    // An unexpected event can be a payment with an invoice ID that was never
                    // registered or was already used. It can also be a free payment while external
                    // free purchase handling is disabled.
                    Logger.debug(
                        StringUtils.format(
                            "[PrivonorPurchaseManagerEvents] Received an event '%s' (id=%d), but it's not expected, skipping..",
                            PrivonorEvent.Payment.class.getSimpleName(),
                            freePurchase.getId()
                        )
                    );

                }

                // Both expected and unexpected payment events report HANDLED, not CONSUME. Server
                // consumption happens only through consume.
                return Optional.of( PrivonorEventManager.ListenerResult.HANDLED );

            }
            else
            {

                return Optional.empty();

            }

        } );

    }

    /**
     * Decodes the JWT through the cache and returns its sub claim. A decode failure, or a sub
     * value that NonEmptyString rejects, gives a Left error.
     */
    @NonNull
    private Either<Error, NonEmptyString> extractUserIdFromAuthToken(
        @NonNull final AuthToken authToken
    )
    {

        return authToken.getValue().decode( this.jwtCache )
            .flatMapRight( ( final DecodedJWT jwt ) ->
                NonEmptyString.of( jwt.getJson().optString( "sub" ), () -> Error.of( "Couldn't extract user ID from auth token" ) )
            );

    }

    /**
     * Loads the durable tally into memory once, on the thread pool. The result is always a Right:
     * a user ID failure is only logged, and it leaves tallyUserId null, so later persists do
     * nothing.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, Unit>> hydrateTally(
        @NonNull final AuthToken authToken,
        @NonNull final ThreadPool threadPool
    )
    {

        return FutureUtils.async( () -> {

            synchronized( this.consumedEventsLock )
            {

                if( this.consumedEvents.tallyHydrated == false )
                {

                    // The whole hydration runs inside the lock, so a consume waiting on this
                    // future sees the loaded entries.
                    this.extractUserIdFromAuthToken( authToken )
                        .mapRight( NonEmptyString::toString )
                        .voidFold(
                            ( final Error error ) -> Logger.error( "[PrivonorPurchaseManagerEvents] %s", error ),
                            ( final String tallyUserId ) -> {

                                // Stored before the project ID check, so persisting is enabled
                                // even when there is no project ID to load from.
                                this.consumedEvents.tallyUserId = tallyUserId;

                                @Nullable
                                final ProjectId projectId = this.eventManager.getProjectId();

                                if( projectId != null )
                                {

                                    final Map<Integer, Set<String>> skusById = this.tallyStore.load( projectId, tallyUserId );

                                    // Loaded entries replace any in-memory entries with the same
                                    // event ID.
                                    this.consumedEvents.consumedSkusById.putAll( skusById );

                                    Logger.debug(
                                        "[PrivonorPurchaseManagerEvents] Hydrated %d partial consume-tally event(s) from the durable store (eventIds=%s)",
                                        skusById.size(),
                                        skusById.keySet()
                                    );

                                }

                            }
                        );

                    // Set after both the success path and the error path, so a failed extraction
                    // is not retried on later calls.
                    this.consumedEvents.tallyHydrated = true;

                }

            }

            return Either.rightUnit();

        }, threadPool.getExecutorService() );

    }

    /**
     * Saves a snapshot of the partial tally. It is called after every change to the tally. The
     * lock is reentrant and held during the save, so saves and changes never interleave.
     */
    private void persistTally()
    {

        synchronized( this.consumedEventsLock )
        {

            // Without a user ID (no hydration yet, or a failed one), nothing is written.
            if( this.consumedEvents.tallyUserId != null )
            {

                @Nullable
                final ProjectId projectId = this.eventManager.getProjectId();

                if( projectId != null )
                {

                    // Example: with consumedSkusById {5:{a}, 6:{a,b}} and event 6 pending, only
                    // {5:{a}} is saved.
                    final Map<Integer, Set<String>> skusById =
                        this.consumedEvents.consumedSkusById.entrySet().stream()
                            .filter( ( final Map.Entry<Integer, Set<String>> entry ) ->
                                /*
                                Only persist entries that are, at the moment, neither being settled
                                (pending consume) nor entirely settled (i.e. moved from consumedSkusById
                                to consumedIds).
                                */
                                (this.consumedEvents.pendingConsumeFuturesById.containsKey( entry.getKey() ) == false) &&
                                (this.consumedEvents.consumedIds.contains( entry.getKey() ) == false)
                            )
                            .collect( MapUtils.toMap() );

                    this.tallyStore.save( projectId, this.consumedEvents.tallyUserId, skusById );

                    Logger.debug(
                        "[PrivonorPurchaseManagerEvents] Persisted %d incomplete consume-tally event(s) (eventIds=%s)",
                        skusById.size(),
                        skusById.keySet()
                    );

                }

            }

        }

    }

    /**
     * Returns the cached query future if one is in flight, otherwise starts a new one. The new
     * query fetches events, maps payment events to purchases by event ID, drops tally entries for
     * events that are no longer reported, and persists the tally.
     */
    @SuppressWarnings( { "OptionalGetWithoutIsPresent", "OptionalUsedAsFieldOrParameterType" } )
    @NonNull
    private CompletableFuture<Either<BillingResult, QueryResultInternal>> queryImpl(
        @NonNull final ThreadPool threadPool
    )
    {

        synchronized( this.stateLock )
        {

            @Nullable
            CompletableFuture<Either<BillingResult, QueryResultInternal>> purchasesFuture = this.purchasesFuture;

            if( purchasesFuture == null )
            {

                // A failure to fetch events becomes a BillingResult Left, and the assembly step is
                // skipped.
                purchasesFuture =
                    FutureUtils.flatMapRight(
                        FutureUtils.mapLeft(this.eventManager.getEvents(), Error::toBillingResult, threadPool.getExecutorService() ),
                        ( final List<PrivonorEvent> events ) -> {

                            try
                            {

                                final QueryResultInternal queryResult =
                                    new QueryResultInternal(
                                        events.stream()
                                            .flatMap( ( final PrivonorEvent event ) -> {

                                                @Nullable
                                                final PrivonorEvent.Payment freePurchase;

                                                if( event instanceof PrivonorEvent.Payment )
                                                {

                                                    freePurchase = ( PrivonorEvent.Payment ) event;

                                                }
                                                else if( event instanceof PrivonorEvent.OrderPaid )
                                                {

                                                    freePurchase = ( ( PrivonorEvent.OrderPaid ) event ).getEvent();

                                                }
                                                else
                                                {

                                                    freePurchase = null;

                                                }

                                                if( freePurchase != null )
                                                {

                                                    // A conversion error is logged and the event is left
                                                    // out. An empty purchase list produces no
                                                    // NonEmptyList, so that event gets no entry either.
                                                    return freePurchase.toPurchases()
                                                        .fold(
                                                            ( final Error error ) -> {

                                                                Logger.errorD( error );

                                                                return Stream.empty();

                                                            },
                                                            ( final List<Purchase> purchases ) ->
                                                                NonEmptyList.of( purchases )
                                                                    .map( ( final NonEmptyList<Purchase> p ) -> Map.entry( freePurchase.getId(), p ) )
                                                                    .stream()
                                                        );

                                                }
                                                else
                                                {

                                                    return Stream.empty();

                                                }

                                            } )
                                            .collect( MapUtils.toMap() )
                                    );

                                // Drop tally entries of events that are no longer reported.
                                synchronized( this.consumedEventsLock )
                                {

                                    // Events missing from the result lose their fully consumed
                                    // mark and their partial SKUs. Pending consume futures are
                                    // left as they are.
                                    final Set<Integer> eventIds = queryResult.purchasesByEventId.keySet();

                                    this.consumedEvents.consumedIds.removeIf( ( final Integer eventId ) -> eventIds.contains( eventId ) == false );

                                    this.consumedEvents.consumedSkusById.keySet().removeIf( ( final Integer eventId ) -> eventIds.contains( eventId ) == false );

                                }

                                // Called outside the block. persistTally takes the lock itself.
                                this.persistTally();

                                return FutureUtils.completedAsRight( queryResult );

                            }
                            catch( final Exception e )
                            {

                                // Any exception while building the map or pruning becomes a Left,
                                // so the future never completes exceptionally from this step.
                                return FutureUtils.completedAsLeft(
                                    Error.of( e, "Failed to assemble the purchases query result" )
                                        .toBillingResult()
                                );

                            }

                        },
                        threadPool.getExecutorService()
                    );

                // Cached before the completion callback is attached, so callers arriving meanwhile
                // share this query.
                this.purchasesFuture = purchasesFuture;

                /*
                Once the query is over, successful or not, the cached future is cleared on the
                main thread so that the next call starts a fresh query.
                 */
                final CompletableFuture<Either<BillingResult, QueryResultInternal>> finalQueryFuture =
                    purchasesFuture;

                FutureUtils.ifCompleted(
                    purchasesFuture,
                    ( Either<BillingResult, QueryResultInternal> result ) -> MainThreadScheduler.schedule( () -> {

                        synchronized( this.stateLock )
                        {

                            // A mismatch is logged, and the field is cleared anyway.
                            if( this.purchasesFuture != finalQueryFuture )
                            {

                                Logger.errorD( "[PrivonorPurchaseManagerEvents] Wrong purchases future" );

                            }

                            this.purchasesFuture = null;

                        }

                    } ),
                    threadPool.getExecutorService()
                );

            }

            // Concurrent callers receive the same future object while the query runs.
            return purchasesFuture;

        }

    }

    /**
     * Records one SKU against an event and, when the tally then covers every product ID of the
     * event, consumes the event on the server. Example: for an event with products {a,b},
     * consuming a stores {a} and returns the token without a server call. Consuming b then gives
     * {a,b}, which calls consumeEvent. A success moves the event to consumedIds.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> recordAndMaybeAck(
        final int eventId,
        @NonNull final String sku,
        @NonNull final NonEmptyList<Purchase> eventPurchases,
        @NonNull final DecodedPurchaseToken decodedToken,
        @NonNull final ThreadPool threadPool
    )
    {

        @Nullable
        final CompletableFuture<Either<Pair<BillingResult, Boolean>, Unit>> consumeTxFuture;

        synchronized( this.consumedEventsLock )
        {

            // An event already in consumedIds returns the token without touching the tally, so
            // repeated consumes succeed.
            if( this.consumedEvents.consumedIds.contains( eventId ) )
            {

                // Already consumed and fully acknowledged (reported to Privonor).
                return FutureUtils.completedAsRight( decodedToken );

            }

            if( this.consumedEvents.pendingConsumeFuturesById.containsKey( eventId ) )
            {

                /*
                An asynchronous approval request is presently in progress.
                Tending to the already-running future to ascertain the done future, ensuring the
                integrity of chaining.
                 */
                final CompletableFuture<Either<BillingResult, Unit>> pendingFuture =
                    this.consumedEvents.pendingConsumeFuturesById.get( eventId );

                // Joins the running consume. Its Left passes through unchanged and its Right
                // becomes this token. The joining caller's SKU is not added to the tally.
                return (
                    ( pendingFuture != null ) ?
                        FutureUtils.mapRight(pendingFuture, ( final Unit unused ) -> decodedToken, threadPool.getExecutorService() ) :
                        FutureUtils.completedAsRight( decodedToken )
                );

            }

            // The entry is created before the completeness check, so even a partial SKU set is
            // kept and persisted.
            final Set<String> partiallyConsumedSkus =
                this.consumedEvents.consumedSkusById.computeIfAbsent(
                    eventId,
                    ( final Integer unusedEventId ) -> new HashSet<>()
                );
            // Purchases without a product ID add nothing here. If no purchase has one, the set is
            // empty and containsAll is true at once.
            final Set<String> allAvailableSkus =
                eventPurchases.toList().stream()
                    .map( Purchase::getProduct )
                    .flatMap( Maybe::stream )
                    .collect( Collectors.toSet() );
            // false when this SKU was already recorded, for example on a repeated consume. A
            // failed server consume then leaves that earlier record in place.
            final boolean justAdded = partiallyConsumedSkus.add( sku );

            // containsAll, not equality, is used, so recorded SKUs that the event no longer lists
            // don't block the consume.
            if( partiallyConsumedSkus.containsAll( allAvailableSkus ) )
            {

                final CompletableFuture<Either<BillingResult, Unit>> pendingFuture =
                    FutureUtils.mapLeft( this.eventManager.consumeEvent( eventId ), Error::toBillingResult, threadPool.getExecutorService() );

                // Registered before the lock is released, so a concurrent consume of the same
                // event takes the pending branch instead of sending a second request.
                this.consumedEvents.pendingConsumeFuturesById.put(
                    eventId,
                    pendingFuture
                );

                // Pairs a failure with justAdded, so the failure handler knows whether to take
                // this SKU back out.
                consumeTxFuture =
                    FutureUtils.mapLeft( pendingFuture, ( final BillingResult result ) -> Pair.create( result, justAdded ), threadPool.getExecutorService() );

            }
            else
            {

                consumeTxFuture = null;

            }

        }

        // For durability, even the partial, in-progress consume tally is written to disk.
        this.persistTally();

        // Null means the tally is still incomplete, and the token is returned without a server
        // call.
        if( consumeTxFuture != null )
        {

            // The Left handler rolls back and ends the pending state. The Right handler promotes
            // the event to fully consumed.
            return FutureUtils.mapBoth(
                consumeTxFuture,
                ( final Pair<BillingResult, Boolean> pair ) -> {

                    synchronized( this.consumedEventsLock )
                    {

                        /*
                        The consume request failed: if this call added the SKU to the tally, it is
                        taken back out so that a later attempt can try again.
                         */
                        if( pair.second )
                        {

                            // Example: with tally {a}, adding b (justAdded true) and then a failed
                            // request leaves {a}, so b can be retried.
                            @Nullable
                            final Set<String> skus = this.consumedEvents.consumedSkusById.get( eventId );

                            if( skus != null )
                            {

                                skus.remove( sku );

                            }

                        }

                        // Removing the pending entry lets the next consume of this event start a
                        // new request.
                        this.consumedEvents.pendingConsumeFuturesById.remove( eventId );

                    }

                    // The partial, in-progress consume tally is overwritten, excluding this failed
                    // attempt.
                    this.persistTally();

                    // The caller receives the server's BillingResult, without the flag.
                    return pair.first;

                },
                (Unit unused) -> {

                    synchronized( this.consumedEventsLock )
                    {

                        /*
                        The asynchronous approval has resolved, prompting us to transfer the
                        consumed SKUs to the definitively consumed event IDs.
                         */
                        this.consumedEvents.consumedIds.add( eventId );

                        // Removing the partial entry keeps fully consumed events out of the
                        // durable store.
                        this.consumedEvents.consumedSkusById.remove( eventId );

                        this.consumedEvents.pendingConsumeFuturesById.remove( eventId );

                    }

                    // Every product of the event is now fully consumed and acknowledged: the
                    // event drops from the tally entirely.
                    this.persistTally();

                    Logger.debug( "[PrivonorPurchaseManagerEvents] Successfully consumed a purchase event (id=%d)", eventId );

                    return decodedToken;

                },
                threadPool.getExecutorService()
            );

        }
        else
        {

            // Partial consume: the SKU is recorded and persisted, and the token is returned as a
            // success.
            return FutureUtils.completedAsRight( decodedToken );

        }

    }

    /**
     * Registers the invoice ID from the payment result and applies the special query profile, then
     * returns an empty Optional at once. The purchases arrive later through the event listener.
     * The profile is applied whenever its args exist, even if no invoice ID was extracted.
     */
    @SuppressWarnings( "OptionalUsedAsFieldOrParameterType" )
    @Override
    @NonNull
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
        @NonNull final XPayments.Result result,
        @NonNull final OrderInfo orderInfo,
        @NonNull final IBundleContentResolver bundleContentResolver,
        @NonNull final ICreateBillingFlowResultCallback billingFlowResultCallback,
        @NonNull final ThreadPool threadPool
    )
    {

        synchronized( this.stateLock )
        {

            // Done under stateLock, so the listener can't remove and purge while an ID is being
            // added.
            PrivonorUtils.extractInvoiceIdFromResult( result )
                .ifSome( ( final Long invoiceId ) -> this.expectedInvoiceIds.add( invoiceId ) );

            if( this.expectedInvoiceIdsQueryProfileArgs != null )
            {

                Logger.debug( "[PrivonorPurchaseManagerEvents] A new expected invoice ID has been registered, applying a special events query profile.." );

                this.eventManager.applyQueryProfile( this.expectedInvoiceIdsQueryProfileArgs );

            }

        }

        // The empty Optional means purchases are not returned here; the external handler receives
        // them.
        return FutureUtils.completed( Optional.empty() );

    }

    /**
     * Consumes one SKU of a purchase event. The token must be an Privonor token with an original
     * order ID; otherwise the result is a Left error. The tally is hydrated first so earlier
     * partial progress is counted.
     */
    @SuppressWarnings( { "OptionalGetWithoutIsPresent" } )
    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
        @NonNull final AuthToken authToken,
        @NonNull final ConsumeParams params,
        @NonNull final DecodedPurchaseToken token,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onQueried
    )
    {

        // Hydration comes first, so partial SKUs saved before a restart count towards whether the
        // event is complete.
        return FutureUtils.flatMapRight(
            this.hydrateTally( authToken, threadPool ),
            ( final Unit unused ) ->
                OptionalUtils.fold(
                    token.asPrivonor()
                        .flatMap( ( final DecodedPurchaseTokenPrivonor privonor ) -> privonor.getOriginalOrderId().map( ( final Long originalOrderId ) -> new DecodedTokenWithOriginalOrderId( privonor, originalOrderId ) ) ),
                    ( final DecodedTokenWithOriginalOrderId tokenWithOrderId ) -> {

                        final long originalOrderId = tokenWithOrderId.originalOrderId;
                        final Optional<Long> invoiceId = tokenWithOrderId.decodedToken.getInvoiceId();
                        // The SKU string is the key for both the tally and the product match
                        // below.
                        final String sku = tokenWithOrderId.decodedToken.getSkuNe().getString();

                        // Picks the first event in the query map's iteration order that has a
                        // matching purchase. A match needs an equal parsed original order ID. If
                        // the token has an invoice ID, that ID must equal the parsed order ID; if
                        // it has none, the order ID must be null. The product ID must equal the
                        // SKU. With no match, the result is a Left that lists the order details.
                        return FutureUtils.flatMapRight(
                            this.queryImpl( threadPool ),
                            ( final QueryResultInternal result ) ->
                                OptionalUtils.fold(
                                    result.purchasesByEventId.entrySet().stream()
                                        .filter( ( final Map.Entry<Integer, NonEmptyList<Purchase>> entry ) ->
                                            entry.getValue().toList().stream()
                                                .anyMatch( ( final Purchase purchase ) -> {

                                                    // originalOrderId is a primitive long, so the boxed
                                                    // parsed value is unboxed and compared by value.
                                                    if(
                                                        MiscUtils.parseLong( purchase.getOriginalOrderId() ).contains( ( final Long origOrderId ) -> origOrderId == originalOrderId ) &&
                                                        (
                                                            OptionalUtils.fold(
                                                                invoiceId,
                                                                ( final Long value ) -> MiscUtils.parseLong( purchase.getOrderId() ).contains( ( final Long orderId ) -> orderId.equals( value ) ),
                                                                () -> purchase.getOrderId() == null
                                                            )
                                                        )
                                                    )
                                                    {

                                                        /*
                                                        Checks to see if the tied event involves
                                                        the SKU that needs to be consumed; if it
                                                        does, the provided token is valid.
                                                         */

                                                        return (
                                                            purchase.getProduct().contains( ( final String productId ) ->
                                                                productId.equals( sku )
                                                            )
                                                        );

                                                    }
                                                    else
                                                    {

                                                        // Not our purchase
                                                        return false;

                                                    }

                                                } )
                                        )
                                        .findFirst(),
                                    /*
                                    This is simply a matter of logging the approved (or
                                    consumed) SKU, and based on the remaining SKUs of the
                                    event, deciding whether to acknowledge it or not.
                                     */
                                    ( final Map.Entry<Integer, NonEmptyList<Purchase>> entry ) ->
                                        this.recordAndMaybeAck( entry.getKey(), sku, entry.getValue(), token, threadPool ),
                                    () ->
                                        FutureUtils.completedAsLeft(
                                            Error.of(
                                                "Tried to consume an unknown purchase (originalOrderId=%d invoiceId=%s purchaseToken=%s free=%s)",
                                                originalOrderId,
                                                invoiceId.map( String::valueOf ).orElse( "n/a" ),
                                                params.getPurchaseToken(),
                                                !invoiceId.isPresent()
                                            ).toBillingResult()
                                        )
                                ),
                            threadPool.getExecutorService()
                        );

                    },
                    () ->
                        FutureUtils.completedAsLeft(
                            Error.of( "Expected a valid Privonor purchase token (purchaseToken=%s)", params.getPurchaseToken() ).toBillingResult()
                        )
                ),
            threadPool.getExecutorService()
        );

    }

    /**
     * Hydrates, runs the shared query, then removes consumed purchases while holding
     * consumedEventsLock, so the result matches one tally state.
     */
    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
        @NonNull final AuthToken authToken,
        @NonNull final QueryPurchasesParams params,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onQueried
    )
    {

        return FutureUtils.flatMapRight(
            this.hydrateTally( authToken, threadPool ),
            ( final Unit unused ) ->
                FutureUtils.mapRight(
                    this.queryImpl( threadPool ),
                    ( final QueryResultInternal internal ) -> {

                        synchronized( this.consumedEventsLock )
                        {

                            return new QueryResult(
                                internal.purchasesByEventId.entrySet().stream()
                                    .flatMap( ( final Map.Entry<Integer, NonEmptyList<Purchase>> entry ) -> {
                                        final int eventId = entry.getKey();
                                        // Nothing is returned for a fully consumed event, even if
                                        // the server still reports it.
                                        if( this.consumedEvents.consumedIds.contains( eventId ) )
                                        {
                                            // Event from which all products are known to be
                                            // consumed
                                            return Stream.empty();
                                        }
                                        // Events with no tally entry use an empty set, and all
                                        // their purchases are kept.
                                        final Set<String> consumedSkus =
                                            Maybe.ofNullable( this.consumedEvents.consumedSkusById.get( eventId ) )
                                                .orElse( Collections.emptySet() );
                                        final Stream<Purchase> eventPurchases = entry.getValue().toList().stream();
                                        if( consumedSkus.isEmpty() )
                                        {
                                            // Example: for an event with products a and b and
                                            // tally {a}, only the purchase for b is returned.
                                            // Purchases without a product ID are always kept.
                                            return eventPurchases;
                                        }
                                        else
                                        {
                                            // Won't include any purchase if one of the tied SKUs
                                            // is known to be already consumed
                                            return eventPurchases.filter( ( final Purchase purchase ) ->
                                                purchase.getProduct()
                                                    .contains( consumedSkus::contains ) == false
                                            );
                                        }
                                    } )
                                    .collect( Collectors.toList() )
                            );

                        }

                    },
                    threadPool.getExecutorService()
                ),
            threadPool.getExecutorService()
        );

    }

}
