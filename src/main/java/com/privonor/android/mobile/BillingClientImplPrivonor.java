/*
 * Implements a billing client on top of a store backend and the Pay Station payments screen. Each
 * operation runs as a chain of futures on the shared thread pool and reports to its listener on
 * the main thread. startConnection must first move the client from Disconnected to Connected.
 * After that, the consume, query, validate, token and purchase operations each call
 * authenticateAsync, which starts or reuses one shared authentication and installs an
 * Authenticated state holding the purchase, store and optional event managers. A purchase goes
 * through createOrderAsync, a proxy activity hosting Pay Station, and invoice status polling, and
 * the final invoice is turned into Purchase objects, with bundles expanded into their content
 * items. Every write to the volatile connection state happens under the instance lock, and
 * endConnection moves to Closed and shuts down the executor, so an instance cannot be reused.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Billing client backed by the Privonor store and Pay Station. The state moves Disconnected,
 * Connecting, Connected, Authenticated, and Closed is final. Transitions are made under the
 * instance lock. Listener results are posted to the main thread and most of them are dropped once
 * the client is closed.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl
{
    /**
     * Request code that both launchBillingFlow overloads hand to ProxyActivityStartCallback when
     * the proxy activity opens the payments screen. Math.abs keeps the constant non-negative.
     */
    static final int RC_PRIVONOR_PAYMENT = Math.abs(-1881982296);

    // Some of the Privonor API calls are done in the background, so this state has to have synchronized access
    @NonNull private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();
    /**
     * Integration settings. Its authentication settings feed every sign-in, and whether
     * getEvents() is null decides which purchase manager authenticateAsync builds for a new
     * Authenticated state.
     */
    @NonNull final Config.Integration.Privonor integration;
    /**
     * Executor source for every future chain in this client. endConnection calls shutdownNow on
     * its executor even when the state was already Disconnected or Closed, so nothing should be
     * scheduled on it after that.
     */
    @NonNull final ThreadPool threadPool;
    /**
     * Created once from the application context and reused by each PrivonorEventManager that
     * authenticateAsync creates, so it outlives individual authentications.
     */
    @NonNull private final FocusMonitor focusMonitor;
    /**
     * Memo of built ProductDetails. queryProductDetailsAsync passes its getOrBuild to
     * assembleQueryProductDetailsResult, and it is never cleared on reconnection or
     * re-authentication.
     */
    @NonNull private final ProductDetailsMemo productDetailsMemo = new ProductDetailsMemo();
    // The product type of the pending purchases query, read and written under the instance lock
    @Nullable private String purchasesQueryProductType;

    /**
     * Takes the thread pool from the shared args and wraps the application context in a
     * FocusMonitor. The state starts as the Disconnected singleton set in the field initializer.
     */
    BillingClientImplPrivonor(@NonNull Config.Integration.Privonor integration,
                            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args)
    {
        super(args);
        this.integration = integration;
        this.threadPool = args.getThreadPool();
        // The cast needs getApplicationContext() to return an Application; any other Context type
        // would fail here with a ClassCastException before the client exists.
        this.focusMonitor = new FocusMonitor(((Application) args.getContext().getApplicationContext()));
    }

    /**
     * Holds the state that startConnection found when it was not Disconnected. It travels as the
     * Left side of the setup future, so the completion handler can choose between OK,
     * ALREADY_CONNECTING, SERVICE_DISCONNECTED or an error result.
     */
    private static final class WrongConnectionState
    {
        @NonNull final IBillingConnectionState connectionState;

        WrongConnectionState(@NonNull IBillingConnectionState connectionState)
        {
            this.connectionState = connectionState;
        }
    }

    /**
     * One grantable item produced by flattenBundleContents: a SKU with its quantity already
     * multiplied by the quantities of every enclosing bundle and the order.
     */
    private static final class BundleContentLeaf
    {
        @NonNull private final String sku;
        private final int quantity;

        BundleContentLeaf(@NonNull String sku, int quantity)
        {
            this.sku = sku;
            this.quantity = quantity;
        }
    }

    /**
     * Acknowledgement is not offered by this backend. The listener always receives NOT_SUPPORTED
     * on the main thread, whatever the params or connection state, even after closing.
     */
    @AnyThread
    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener)
    {
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Keys of the custom parameters map that createOrderAsync sends with each order. A key is
     * added only when its source value is present and non-empty, so an order with no developer
     * payload carries no payload key at all.
     */
    static final class CustomParams
    {
        // Privonor uses `custom_` parameter prefixes

        @NonNull static final String CUSTOM_USER_ID = "custom_user_id";
        @NonNull static final String CUSTOM_PAYLOAD = "custom_payload";
        @NonNull static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        @NonNull static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        @NonNull static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        @NonNull static final String CUSTOM_TRACKING_ID = "custom_tid";
    }

    /**
     * Polls the order status behind an access token until some invoice reaches a definitive state,
     * and returns that invoice. A failed status request ends polling at once with a Left.
     * Non-final statuses schedule another attempt under the retry policy. Exhausted or cancelled
     * polling yields onCancelled's result, or a generic error when onCancelled is null. With
     * expectedInvoiceId set, only invoices carrying that ID count.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> queryInvoiceStatusAsync(@NonNull AccessToken accessToken,
                                                                                                          @Nullable Long expectedInvoiceId,
                                                                                                          boolean isSandbox,
                                                                                                          @Nullable AsyncRetryScheduler.RetryPolicy overrideRetryPolicy,
                                                                                                          @Nullable AsyncRetryScheduler.Canceller canceller,
                                                                                                          @Nullable Supplier<BillingResult> onCancelled,
                                                                                                          @NonNull ThreadPool threadPool)
    {
        Logger.debug("Requesting invoice status (access_token=%s expected_invoice_id=%s)..",
                accessToken.getToken(),
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
        // A caller's policy wins, for example a caller with stricter timing needs. Otherwise the
        // default retry profile is used, so a null override never disables polling.
        AsyncRetryScheduler.RetryPolicy retryPolicy = overrideRetryPolicy != null
                ? overrideRetryPolicy
                : AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault());

        // Shared across attempts, which may run on different executor threads, hence the atomic
        // holder. It stores the last non-final status and how many extra times in a row it was
        // seen. A status S seen on three consecutive attempts stores (S,0), (S,1), (S,2), and a
        // different status resets the count to 0.
        final AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastStatusAndCountRef = new AtomicReference<>();

        var scheduler = AsyncRetryScheduler.run(
                retryPolicy.withOnExhausted(() -> {
                    Logger.warnD("Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (access_token=%s expected_invoice_id=%s)",
                            accessToken.getToken(),
                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                    return OptionalUtils.fold(
                            Optional.ofNullable(onCancelled),
                            Supplier::get,
                            () -> Error.of("Exhausted all attempts to query actual invoice status (token=%s)", accessToken.getToken()).toBillingResult());
                }),
                canceller,
                () -> {
                    Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
                            accessToken.getToken(),
                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                    // One attempt: fold the server query into a scheduler action. A failed request
                    // terminates, and a response is inspected for a definitive invoice.
                    return FutureUtils.fold(
                            Server.queryOrderStatusAsync(accessToken, isSandbox, threadPool.getExecutorService()),
                            error -> {
                                var specificError = Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                                        accessToken.getToken(),
                                        Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"),
                                        error);
                                // forTerminate stops the scheduler without further retries. A
                                // network failure on one attempt therefore ends the whole poll
                                // instead of being retried here.
                                return Either.left(AsyncRetryScheduler.Action.forTerminate(specificError));
                            },
                            orderStatusInfo -> {
                                List<Server.OrderStatusInfo.Invoice> invoices;
                                // With expectedInvoiceId set, the fake invoice's -1 ID only passes
                                // the filter below when -1 was expected. In any other case the
                                // candidate list becomes empty and polling continues.
                                if (orderStatusInfo.getInvoices().isEmpty())
                                {
                                    // If there are no invoice records yet, end up processing a fake canceled status
                                    var fakeCanceledInvoice = new Server.OrderStatusInfo.Invoice(
                                            InvoicesDataResponse.Status.CANCELED,
                                            -1L,
                                            null);
                                    invoices = Collections.singletonList(fakeCanceledInvoice);
                                }
                                else
                                {
                                    invoices = orderStatusInfo.getInvoices();
                                }
                                // Picks the first invoice in list order whose status is CANCELED
                                // or finished, so an earlier cancelled invoice wins over a later
                                // finished one. When none qualifies, it records the status of the
                                // last candidate and returns empty so that another attempt is
                                // made.
                                final Function<List<Server.OrderStatusInfo.Invoice>, Optional<Server.OrderStatusInfo.Invoice>> findDefinitiveInvoice = candidates -> OptionalUtils.or(
                                        candidates.stream()
                                                .filter(invoice -> invoice.getStatus() == InvoicesDataResponse.Status.CANCELED
                                                        || invoice.getStatus().isFinishedStatus())
                                                .findFirst(),
                                        () -> {
                                            // No invoice carries the expected ID yet, so there is no status to track
                                            if (candidates.isEmpty())
                                            {
                                                return Optional.empty();
                                            }
                                            // None of the invoices is final yet, track how many times the same status was seen in a row
                                            var lastInvoiceStatus = candidates.get(candidates.size() - 1).getStatus();
                                            var lastStatusInfo = lastStatusAndCountRef.get();
                                            Logger.debug("Received invoice status: %s (token=%s)", lastInvoiceStatus, accessToken.getToken());
                                            if (lastStatusInfo == null || lastStatusInfo.first != lastInvoiceStatus)
                                            {
                                                lastStatusAndCountRef.set(Pair.create(lastInvoiceStatus, 0));
                                            }
                                            else
                                            {
                                                lastStatusAndCountRef.set(Pair.create(lastInvoiceStatus, lastStatusInfo.second + 1));
                                            }
                                            return Optional.empty();
                                        });
                                // The filter compares each invoice ID with the unboxed
                                // expectedInvoiceId, which is safe because the null case takes the
                                // other branch and keeps the full list.
                                var optionalInvoicesWithStatus = findDefinitiveInvoice.apply(expectedInvoiceId != null
                                        ? invoices.stream()
                                                .filter(item -> item.getInvoiceId() == expectedInvoiceId)
                                                .collect(Collectors.toList())
                                        : invoices);
                                // Logging only. The fallback "n/a" covers the case where no status
                                // has been recorded yet because the filtered candidate list was
                                // empty.
                                if (!optionalInvoicesWithStatus.isPresent())
                                {
                                    Logger.debug("Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                                            accessToken.getToken(),
                                            Optional.ofNullable(lastStatusAndCountRef.get()).map(item -> item.first.toString()).orElse("n/a"));
                                }
                                // A present invoice becomes Right and completes the scheduler. An
                                // empty one becomes the forTryAgain action, which schedules the
                                // next attempt under the retry policy.
                                return Either.ofOptional(optionalInvoicesWithStatus, AsyncRetryScheduler.Action::forTryAgain);
                            },
                            threadPool.getExecutorService());
                });
        // Converts a scheduler Failure (termination, exhaustion or cancel) into a BillingResult,
        // and logs the final invoice, with -1 shown when it has no completed order ID.
        return FutureUtils.map(
                scheduler,
                either -> either
                        .mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                        .mapRight(invoice -> {
                            Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                                    invoice.getStatus(),
                                    invoice.getCompletedOrderId().orElse(-1L),
                                    invoice.getInvoiceId(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            return invoice;
                        }),
                threadPool.getExecutorService());
    }

    /**
     * Turns polled invoice status into purchases for an order created by createOrderAsync. A DONE
     * invoice resolves the bundle contents for the order's SKU and builds the purchases. With
     * declineIsError set, any other real invoice yields result code 6. All other outcomes,
     * including the fake -1 invoice, yield result code 1.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, List<Purchase>>> queryOrderStatusAsync(@NonNull OrderInfo orderInfo,
                                                                                          @Nullable Long expectedInvoiceId,
                                                                                          boolean isSandbox,
                                                                                          boolean declineIsError,
                                                                                          @NonNull PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver,
                                                                                          @Nullable AsyncRetryScheduler.RetryPolicy overrideRetryPolicy,
                                                                                          @Nullable AsyncRetryScheduler.Canceller canceller,
                                                                                          @NonNull ThreadPool threadPool)
    {
        Logger.debug("Requesting order status (order_id=%d sku=%s)..",
                orderInfo.orderId,
                orderInfo.skuNe);
        // Used for exhaustion and cancellation of the polling. declineIsError picks code 6 over
        // code 1, matching the codes of the non-DONE branches below.
        final Supplier<BillingResult> onCancelled = () -> Error.of("Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)",
                orderInfo.orderId,
                orderInfo.skuNe).toBillingResult(declineIsError ? 6 : 1);
        var future = queryInvoiceStatusAsync(
                orderInfo.accessToken,
                expectedInvoiceId,
                isSandbox,
                overrideRetryPolicy,
                canceller,
                onCancelled,
                threadPool);
        // The try block turns an exception thrown while building the inner future into a completed
        // Left, so the returned future still completes instead of failing.
        final CompletableFuture<Either<BillingResult, List<Purchase>>> flattenedFuture = FutureUtils.flatMap(
                future,
                either -> {
                    try
                    {
                        return either.fold(
                                billingResult -> {
                                    // If we've failed or canceled, just process that as is
                                    return FutureUtils.completed(Either.left(billingResult));
                                },
                                invoice -> {
                                    Logger.debug("Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                            invoice.getStatus(),
                                            orderInfo.orderId,
                                            invoice.getCompletedOrderId().orElse(-1L),
                                            orderInfo.skuNe,
                                            invoice.getInvoiceId());
                                    // Only DONE produces purchases. The resolver's Maybe decides
                                    // between a single purchase for the ordered SKU and one
                                    // purchase per bundle content item.
                                    if (invoice.getStatus() == InvoicesDataResponse.Status.DONE)
                                    {
                                        return FutureUtils.map(
                                                bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                                                maybeBundleDetails -> createBillingFlowResult(
                                                        orderInfo,
                                                        invoice.getInvoiceId(),
                                                        maybeBundleDetails),
                                                threadPool.getExecutorService());
                                    }
                                    else if (declineIsError && invoice.getInvoiceId() != -1)
                                    {
                                        // The fallback invoice used when there are no invoice records has a -1 invoice ID
                                        return FutureUtils.completed(Either.left(Error.of("Payment flow has failed (order_id=%d sku=%s status=%s)",
                                                orderInfo.orderId,
                                                orderInfo.skuNe,
                                                invoice.getStatus()).toBillingResult(6)));
                                    }
                                    else
                                    {
                                        // Reached when declineIsError is false for any non-DONE
                                        // status, or for the fake invoice with ID -1 in either
                                        // case, so an order with no invoice records reads as
                                        // cancelled.
                                        return FutureUtils.completed(Either.left(Error.of("Payment flow has been canceled (order_id=%d sku=%s)",
                                                orderInfo.orderId,
                                                orderInfo.skuNe).toBillingResult(1)));
                                    }
                                });
                    }
                    catch (Exception e)
                    {
                        // Catches exceptions from the fold itself, for example from bundle
                        // resolution being started, and reports them with the order ID and SKU.
                        return FutureUtils.completed(Either.left(Error.of(e, "Couldn't build the order status result (order_id=%d sku=%s)",
                                orderInfo.orderId,
                                orderInfo.skuNe)
                                .toBillingResult()));
                    }
                },
                threadPool.getExecutorService());
        // Logs each Left result once and passes it through unchanged, and Right purchases are
        // untouched.
        return FutureUtils.map(
                flattenedFuture,
                either -> either.mapLeft(billingResult -> {
                    Logger.debug(billingResult.toString());
                    return billingResult;
                }),
                threadPool.getExecutorService());
    }

    /**
     * Returns the auth future for the current connection. From Connected it starts authentication
     * and moves to Authenticated at once, holding the pending future. From Authenticated with a
     * finished future it re-authenticates, or signs in again after a failure. With a future still
     * running it hands back that same future. Any other state yields a wrong-state result. The
     * whole decision runs under the instance lock, so callers racing here share a single
     * authentication.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> reportDuration)
    {
        // A timer exists only when a duration reporter was given. It is reported after the
        // caller-facing future completes, not when the state changes.
        final StartStopWatch timer = reportDuration != null ? new StartStopWatch() : null;
        var authentication = integration.getAuthentication();
        // Authentication retry policy: the configured override when present, else the default
        // profile. Both first sign-in and re-authentication use it.
        var authRp = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride,
                RetryProfile::getDefault);
        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        // The whole decision, state change included, runs under the instance lock. Two callers
        // racing here therefore either share one future or chain onto the same finished one, and
        // never start two parallel initial sign-ins.
        synchronized (BillingClientImplPrivonor.this)
        {
            var state = getBillingConnectionStateInternal();
            // Left: a future to be returned as is, right: a state whose auth future still has to be finalized
            Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> stateOrFuture;
            // From Connected, a new sign-in starts and an Authenticated state wrapping the pending
            // future is built right away. Later callers see Authenticated with a running future
            // and wait on it.
            if (state instanceof BillingConnectionStatePrivonor.Connected)
            {
                var connected = (BillingConnectionStatePrivonor.Connected) state;
                Logger.debug("Performing initial authentication.");
                // The authenticator receives the JWT cache of the Connected state, which carries
                // over into the Authenticated state and later re-authentications.
                var authenticated = FutureUtils.runWithRetry(
                        () -> AuthenticatorFactory.authenticate(
                                authentication,
                                getContext(),
                                threadPool,
                                connected.getJWTCache()),
                        authRp,
                        threadPool.getExecutorService());
                // A non-null events config selects the event-driven purchase manager backed by a
                // PrivonorEventManager. Without it, a paged inventory manager is used and no event
                // manager exists.
                @Nullable final Config.Integration.Privonor.Events events = integration.getEvents();
                @Nullable PrivonorEventManager eventManager;
                PrivonorPurchaseManager purchaseManager;
                if (Optional.ofNullable(events).isPresent())
                {
                    final var actualEvents = events;
                    Logger.debug("Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                            actualEvents.getDefaultQueryPeriod() != null
                                    ? actualEvents.getDefaultQueryPeriod().getPeriodMillis() + "ms"
                                    : "off",
                            actualEvents.getQueryProfileIfExpectingPurchases() != null
                                    ? StringUtils.format(
                                    "%dms (timeout=%dms max_tick_count=%s)",
                                    actualEvents.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                    actualEvents.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                    actualEvents.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0
                                            ? actualEvents.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                                            : "n/a")
                                    : "off",
                            actualEvents.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            actualEvents.getEventListener() != null);
                    // A fresh event manager is made on each initial authentication from Connected.
                    // It is started only later, after initPrivonor succeeds for a new token.
                    eventManager = new PrivonorEventManager(getConfig().getCommon(), focusMonitor, threadPool);
                    final PrivonorEventManager actualEventManager = eventManager;
                    // A configured default period installs an endless query profile under an
                    // internal name. Without one, no standing profile is applied here.
                    Optional.ofNullable(actualEvents.getDefaultQueryPeriod())
                            .ifPresent(period -> actualEventManager.applyQueryProfile(
                                    "__internal_default_query_profile__",
                                    EventQueryProfile.createInfinite(period)));
                    // Purchases found through events go to the client listener as OK on the main
                    // thread. Errors from that channel are only logged and never reach a listener.
                    purchaseManager = new PrivonorPurchaseManagerEvents(
                            actualEvents,
                            actualEventManager,
                            AppContext.of(getContext()),
                            connected.getJWTCache(),
                            either -> either
                                    .voidFold(
                                            Logger::error,
                                            purchases -> MainThreadScheduler.schedule(() ->
                                                    getListener().onPurchasesUpdated(
                                                            BillingResultHelper.OK,
                                                            purchases))));
                    // A custom listener's result is forwarded. When it returns null,
                    // OptionalUtils.of falls back to CONSUME.
                    if (actualEvents.getEventListener() != null)
                    {
                        actualEventManager.addListener(event ->
                                OptionalUtils.of(
                                        actualEvents.getEventListener().onEvent(event),
                                        () -> PrivonorEventManager.ListenerResult.CONSUME));
                    }
                }
                else
                {
                    eventManager = null;
                    // The inventory manager gets 50 as its first argument, the collapse setting,
                    // and a paged-fetch stop check that reads the current state on every page. A
                    // fetch started while authenticated therefore stops once the client leaves
                    // that state.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            getConfig().getCommon().isCollapseRestoredMultiUnitPurchases(),
                            (offset, limit, reporterTag) -> checkIfAuthenticatedForPagedFetcher(
                                    offset,
                                    limit,
                                    getBillingConnectionStateInternal(),
                                    reporterTag),
                            new PrivonorInventoryManager(integration.getAuthentication().getProjectId(), makeStoreAnalytics(getConfig().getAnalytics())));
                }
                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());
                // The auth future is wrapped so that a failed sign-in schedules a revert to
                // Connected, and the next operation then starts a clean initial authentication.
                // The state is only stored later, in the getLeftOr step.
                stateOrFuture = Either.right(
                        new BillingConnectionStatePrivonor.Authenticated(
                                connected,
                                FutureUtils.mapLeft(
                                        authenticated,
                                        authError -> {
                                            Logger.errorD("Authentication failed: " + authError.toString());
                                            // The revert runs on the main thread under the lock
                                            // and only while the state is still authenticated, so
                                            // a client closed in the meantime stays Closed.
                                            scheduleOnMainThread(() -> {
                                                synchronized (BillingClientImplPrivonor.this)
                                                {
                                                    var currentState = getBillingConnectionStateInternal();
                                                    if (currentState.isAuthenticated())
                                                    {
                                                        // toConnected keeps the connection and JWT cache, so
                                                        // the next authenticateAsync call takes the
                                                        // Connected branch again.
                                                        setBillingConnectionState(
                                                                ((BillingConnectionStatePrivonor.IAuthenticated) currentState).toConnected());
                                                    }
                                                }
                                            });
                                            return authError;
                                        },
                                        threadPool.getExecutorService()),
                                eventManager,
                                purchaseManager,
                                new PrivonorStoreManager(
                                        integration.getAuthentication().getProjectId(),
                                        makeStoreAnalytics(getConfig().getAnalytics()),
                                        getConfig().getCommon().getProductCacheTtlMillis().orElse(null))));
            }
            else if (state instanceof BillingConnectionStatePrivonor.IAuthenticated)
            {
                // Covers Authenticated and any other IAuthenticated state. What happens depends on
                // whether the stored auth future has already finished.
                var stateAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) state;
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                var statusFuture = stateAuthenticated.getAuthFuture();
                // Re-authentication is chained on the finished future: a previous success calls
                // reauthenticate, a previous failure signs in again from scratch.
                if (statusFuture.isDone())
                {
                    // The new state copies the old one with a chained future, so the event,
                    // purchase and store managers survive re-authentication. Only the inner call
                    // is retried; the finished base future is never run again.
                    stateOrFuture = Either.right(
                            stateAuthenticated.withAuthFutureI(FutureUtils.flatMap(
                                    statusFuture,
                                    previousAuth -> FutureUtils.runWithRetry(
                                            () -> previousAuth.fold(
                                                    previousError -> AuthenticatorFactory.authenticate(
                                                            authentication,
                                                            getContext(),
                                                            threadPool,
                                                            stateAuthenticated.getJWTCache()),
                                                    previousAuthValue -> previousAuthValue.authenticatorWithToken.reauthenticate(getContext(), threadPool)),
                                            authRp,
                                            threadPool.getExecutorService()),
                                    threadPool.getExecutorService())));
                }
                else
                {
                    // A sign-in still in flight is shared as is. No new state is stored and no
                    // initPrivonor step is chained again.
                    stateOrFuture = Either.left(statusFuture);
                }
            }
            else
            {
                // Disconnected, Connecting and Closed all end here with an already completed
                // wrong-state result, so callers' listeners still fire with an error.
                stateOrFuture = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState(
                        "Authentication",
                        BillingConnectionStatePrivonor.Connected.getStaticName(),
                        state)));
            }
            // For a Right state, the auth future is extended with initialization, the extended
            // state is stored, and its future is returned. Only payloads carrying a new token run
            // initPrivonor and start the event manager; other payloads pass straight through.
            authFuture = stateOrFuture.getLeftOr(stateAuthenticated -> {
                var authFutureUpdated = FutureUtils.map(
                        stateAuthenticated.getAuthFuture(),
                        authEither -> authEither.flatMapRight(authPayload -> {
                            if (authPayload instanceof AuthPayload.WithNewToken)
                            {
                                var authStateNew = (AuthPayload.WithNewToken) authPayload;
                                // Sets the analytics fields for the payments libraries. Its Left
                                // result replaces the auth success, so a failed init reads as a
                                // failed authentication to callers.
                                var initialized = initPrivonor(
                                        authStateNew,
                                        getConfig().getAnalytics(),
                                        reportDuration != null
                                                ? (t) -> t.stop("[Authentication] Initialized Privonor", Logger::verbose)
                                                : null);
                                // The store manager gets the new token even when initPrivonor
                                // failed, because this call sits outside the flatMapRight chain.
                                stateAuthenticated.getStoreManager().updateAuthToken(authPayload.authenticatorWithToken.authToken);
                                // After a successful init, a present event manager is started with
                                // the project ID and new token. A failed start becomes a Left.
                                // Success, or no event manager at all, yields the initialized
                                // payload.
                                return initialized
                                        .flatMapRight(authPayloadInit -> OptionalUtils.<PrivonorEventManager, Either<BillingResult, Unit>>fold(
                                                        stateAuthenticated.getEventManager(),
                                                        eventManager -> eventManager
                                                                .start(
                                                                        authentication.getProjectId(),
                                                                        authPayloadInit.authenticatorWithToken.authToken)
                                                                .mapLeft(Error::toBillingResult),
                                                        Either::rightUnit)
                                                .mapRight(ignored -> authPayloadInit));
                            }
                            else
                            {
                                return Either.right(authPayload);
                            }
                        }),
                        threadPool.getExecutorService());
                // Stored while still under the lock, so any caller that arrives next finds the
                // extended future and waits on it instead of signing in again.
                var stateAuthenticatedUpdated = stateAuthenticated.withAuthFutureI(authFutureUpdated);
                setBillingConnectionState(stateAuthenticatedUpdated);
                return stateAuthenticatedUpdated.getAuthFuture();
            });
            // The timing hook wraps only this caller's copy of the future. The stored future stays
            // free of it, so later callers do not report this caller's duration.
            if (reportDuration != null)
            {
                authFuture = FutureUtils.map(authFuture, authValue -> {
                    reportDuration.accept(timer);
                    return authValue;
                }, threadPool.getExecutorService());
            }
        }
        return authFuture;
    }

    @Override
    @AnyThread
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener)
    {
        // A closed client returns at once and the listener is never called. The same check leads
        // most operations below.
        if (getBillingConnectionStateInternal().isClosed())
        {
            return;
        }
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        @NonNull
        var future = authenticateAsync(timer != null ? (t) -> t.stop("[Consume] Authenticated", Logger::verbose) : null);
        final var future2 = FutureUtils.flatMapRight(
                future,
                authState -> {
                    // The state is read again under the lock because it may have changed while
                    // authentication ran, for example by endConnection or by the revert after a
                    // failed sign-in.
                    synchronized (BillingClientImplPrivonor.this)
                    {
                        var stateAuthenticatedPrivonor = getBillingConnectionStateInternal();
                        if (stateAuthenticatedPrivonor instanceof BillingConnectionStatePrivonor.IAuthenticated)
                        {
                            // The token parse yields a Left for malformed input, or an Optional
                            // that is empty when no token was decodable. An empty one becomes the
                            // "valid purchase token is required" error.
                            return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                                    .fold(
                                            errorBillingResult -> FutureUtils.completedAsLeft(errorBillingResult.toBillingResult()),
                                            optionalDecodedToken -> {
                                                return OptionalUtils.fold(
                                                        optionalDecodedToken,
                                                        decodedToken -> {
                                                            Logger.debug("[Consume] Decoded a purchase token: (%s)", decodedToken);
                                                            // The purchase manager for this authentication
                                                            // consumes the decoded token with the fresh auth
                                                            // token and the consume retry policy, either the
                                                            // configured override or the default profile.
                                                            return ((BillingConnectionStatePrivonor.IAuthenticated) stateAuthenticatedPrivonor)
                                                                    .getPurchaseManager()
                                                                    .consume(
                                                                            authState.authenticatorWithToken.authToken,
                                                                            params,
                                                                            decodedToken,
                                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                                    getConfig().getCommon().getRetryPolicies(),
                                                                                    RetryPolicies::getConsumePurchasesRetryProfileOverride,
                                                                                    RetryProfile::getDefault),
                                                                            threadPool,
                                                                            timer != null
                                                                                    ? (t1) -> t1.stop("[Consume] Purchase manager consumption", Logger::verbose)
                                                                                    : null);
                                                        },
                                                        () -> FutureUtils.completedAsLeft(
                                                                Error.of("A valid purchase token is required for consumption")
                                                                        .toBillingResult()));
                                            }
                                    );
                        }
                        // Trying to perform this operation on a 'wrong' state, early out
                        var billingResult = BillingResult.forWrongState(
                                "Consume",
                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                stateAuthenticatedPrivonor);
                        // A wrong state is logged only when the client is not closed, so results
                        // after endConnection stay quiet, but the Left still propagates.
                        stateAuthenticatedPrivonor.ifNotClosed(() -> Logger.errorD(billingResult.toString()));
                        return FutureUtils.completedAsLeft(billingResult);
                    }
                },
                threadPool.getExecutorService());
        // The listener runs on the main thread only if the client is not closed by then. On
        // success it receives OK and the caller's own purchase token, not a value from the
        // manager.
        FutureUtils.ifCompleted(future2, either -> {
            if (timer != null)
            {
                timer.stop("[Consume] Total", Logger::verbose);
            }
            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> either.voidFold(
                        error -> listener.onConsumeResponse(error, null),
                        decodedToken -> listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken())));
            });
        }, threadPool.getExecutorService());
    }

    @Override
    @AnyThread
    public void endConnection()
    {
        // The executor is captured under the lock and shut down outside it, so tasks interrupted
        // by shutdownNow are not blocked on this lock.
        final ExecutorService executorService;
        synchronized (BillingClientImplPrivonor.this)
        {
            var state = getBillingConnectionStateInternal();
            // Disconnected and Closed skip all teardown. Otherwise event and store managers, then
            // the JWT cache, are shut down before the state becomes Closed, which later operations
            // check first.
            if (!state.isClosed() && !state.isDisconnected())
            {
                if (state instanceof BillingConnectionStatePrivonor.IAuthenticated)
                {
                    var stateAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) state;
                    // The event manager is optional and is shut down only when present. The store
                    // manager exists in every authenticated state.
                    stateAuthenticated.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                    stateAuthenticated.getStoreManager().shutdown();
                    Logger.debug("Shutdown the store manager..");
                }
                // The cast relies on every state reporting isConnected being an IConnected, which
                // is what exposes the JWT cache to shut down.
                if (state.isConnected())
                {
                    var stateConnected = (BillingConnectionStatePrivonor.IConnected) state;
                    stateConnected.getJWTCache().shutdown();
                }
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }
            executorService = threadPool.getExecutorService();
        }
        // Runs even when the state was already Disconnected or Closed, so the thread pool is
        // unusable after any call here.
        executorService.shutdownNow();
    }

    @AnyThread
    @Override
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback)
    {
        // A closed client gives no callback at all, unlike a wrong state, which still reports
        // through the auth future.
        if (getBillingConnectionStateInternal().isClosed())
        {
            return;
        }
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        var future = authenticateAsync(timer != null
                ? (t) -> t.stop("[GetAuthenticationToken] Authenticated", Logger::verbose)
                : null);
        // The callback runs on the main thread with either the auth error and a null token, or OK
        // and the current auth token. No current-state check is made before it runs.
        FutureUtils.ifCompleted(future, authValue -> {
            scheduleOnMainThread(() -> authValue.voidFold(
                    billingResult -> callback.onAuthenticationTokenReceived(billingResult, null),
                    authPayload -> callback.onAuthenticationTokenReceived(
                            BillingResultHelper.OK,
                            authPayload.authenticatorWithToken.authToken)));
        }, threadPool.getExecutorService());
    }

    @AnyThread
    @Override
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener)
    {
        // Billing config is not offered, so the listener always receives NOT_SUPPORTED and a null
        // config on the main thread.
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    @AnyThread
    @NonNull
    @Override
    public IBillingConnectionState getBillingConnectionState()
    {
        // Returns the volatile state without locking. A caller may see a state that changes right
        // after the call returns.
        return getBillingConnectionStateInternal();
    }

    /**
     * Accepts an exact type match. A request for "inapp" also accepts bundle items when
     * allowBundleInApp is set and virtual currency items when allowVcInApp is set. With "inapp"
     * requested, "bundle" actual and the flag off, the result is false.
     */
    @AnyThread
    private static boolean matchesRequestedProductType(@NonNull String productType,
                                                       @NonNull String actualProductType,
                                                       boolean allowBundleInApp,
                                                       boolean allowVcInApp)
    {
        return actualProductType.equals(productType)
                || ("inapp".equals(productType) && (
                        (allowBundleInApp && "bundle".equals(actualProductType))
                        || (allowVcInApp && "virtual_currency".equals(actualProductType))));
    }

    /**
     * Plain volatile read. Callers that act on the result and then write the state take the
     * instance lock themselves.
     */
    @AnyThread
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal()
    {
        return connectionState;
    }

    @AnyThread
    @Override
    @NonNull
    public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature)
    {
        // A fixed lookup table. Only the "fff" key maps to OK; each other listed key returns its
        // unsupported result, and any unlisted key returns UNKNOWN_FEATURE.
        switch (feature)
        {
            case "priceChangeConfirmation":
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case "subscriptionsUpdate":
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case "bbb":
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case "subscriptions":
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case "ggg":
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case "jjj":
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            case "fff":
                return BillingResultHelper.OK;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    @AnyThread
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor connectionState)
    {
        // No locking here. Every caller holds the instance lock, which keeps the check-then-set
        // steps around it atomic.
        this.connectionState = connectionState;
    }

    @AnyThread
    @NonNull
    private static Either<BillingResult, AuthPayload>
    initPrivonor(@NonNull AuthPayload.WithNewToken authPayload,
               @NonNull ConfigWithoutIntegration.Analytics analytics,
               @Nullable Consumer<StartStopWatch> reportDuration)
    {
        // Exceptions from analytics setup become a Left with the cause attached. The duration is
        // reported only on success, so a failed init produces no timing entry.
        final StartStopWatch timer = reportDuration != null ? new StartStopWatch() : null;
        try
        {
            initPrivonorAnalytics(analytics);
        }
        catch (Exception e)
        {
            var error = Error.of(e, "Failed to initialize Privonor subsystems");
            return Either.left(error.toBillingResult());
        }
        Logger.verbose("Initialized Privonor subsystems.");
        if (reportDuration != null)
        {
            reportDuration.accept(timer);
        }
        return Either.right(authPayload);
    }

    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analyticsConfig)
    {
        // Builds the same analytics values that store requests use, then writes sdk, sdk version,
        // engine and engine version into two separate static AnalyticsUtils holders, one per
        // package. This is process-wide state set again on every new token.
        var analytics = makeStoreAnalytics(analyticsConfig);
        var sdk = analytics.getSdk();
        var sdkVersion = analytics.getSdkVersion();
        var gameEngine = analytics.getGameEngine();
        var gameEngineVersion = analytics.getGameEngineVersion();

        AnalyticsUtils.setSdk(sdk);
        AnalyticsUtils.setSdkVersion(sdkVersion);
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setSdk(sdk);
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(sdkVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    @Override
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params)
    {
        // A closed client gets SERVICE_DISCONNECTED synchronously, and no listener call follows.
        if (getBillingConnectionStateInternal().isClosed())
        {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }
        final var productDetailsParams = params.productDetailsParamsList;
        // Exactly one product is allowed. An empty list and a list of two or more are rejected
        // synchronously, before any network work.
        if (productDetailsParams.isEmpty())
        {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }
        if (productDetailsParams.size() > 1)
        {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        boolean sandboxEnabled = common.isSandboxEnabled();
        ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final ProductDetails productDetails = productDetailsParams.get(0).getProductDetails();
        // Virtual currency items cannot be bought directly and are rejected synchronously with
        // their own result code.
        if ("virtual_currency".equals(productDetails.getProductType()))
        {
            Logger.warn("[LaunchBillingFlow] Rejecting a direct virtual currency purchase (sku=%s); use virtual currency package (a currency bundle) instead.",
                    productDetails.getProductId());
            return BillingResultHelper.VIRTUAL_CURRENCY_NOT_PURCHASABLE;
        }
        // Checked first so the price strings are only formatted when debug output will be kept.
        if (Logger.isAllowed(LogLevel.DEBUG))
        {
            var od = Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());
            Logger.debug("[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
                    sandboxEnabled,
                    productDetails.getProductId(),
                    od.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
                    od.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
                    od.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros).map(String::valueOf).orElse("n/a"));
        }
        // Builds the cancellation error lazily. It replaces the USER_CANCELED constant when the
        // final result is reported, so the listener sees a message naming the SKU.
        final Supplier<Error> onCancelled = () -> Error.of("Payment flow has been cancelled (sku=%s)",
                productDetails.getProductId());
        final @Nullable BillingFlowCanceller canceller = params.getCanceller();
        // A canceller that has already fired returns USER_CANCELED synchronously, and the payment
        // listener is never called.
        if (canceller != null && canceller.isCancelled())
        {
            return onCancelled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }
        // Bridges the caller's canceller to the scheduler's canceller. The bridge is set once and
        // shared by order creation retries and later status polling, so one cancel stops whichever
        // is running.
        final @Nullable AsyncRetryScheduler.Canceller canceller2 = Optional.ofNullable(canceller)
                .map(item -> {
                    var nested = new AsyncRetryScheduler.Canceller();
                    canceller.setCallback(nested::cancel);
                    return nested;
                })
                .orElse(null);
        // Random per-flow reference. createOrderAsync adds it to the default redirect URL as
        // __xrn, and PaymentFlowRegistry records it as a tagged payment just before the payments
        // screen opens.
        final String XRN = UUID.randomUUID().toString();
        var future = authenticateAsync(timer != null
                ? (t) -> t.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                : null);
        // Runs only after a successful authentication. It creates the order under its own retry
        // policy, which canceller2 can stop.
        var future2 = FutureUtils.flatMapRight(
                future,
                authState -> {
                    var stateAuthenticatedPrivonor = getBillingConnectionStateInternal();
                    if (stateAuthenticatedPrivonor instanceof BillingConnectionStatePrivonor.IAuthenticated)
                    {
                        var stateAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) stateAuthenticatedPrivonor;
                        var payStationActivity = ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());
                        final var productDetailsParams0 = productDetailsParams.get(0);
                        // The store manager comes from the current authenticated state, and the
                        // access token from the authentication that just finished.
                        return FutureUtils.runWithRetry(() -> createOrderAsync(
                                params,
                                productDetailsParams0,
                                productDetailsParams0.getQuantity(),
                                getContext(),
                                authState.authenticatorWithToken,
                                common,
                                payments,
                                payStationActivity,
                                stateAuthenticated.getStoreManager(),
                                threadPool,
                                XRN,
                                timer != null
                                        ? (t) -> t.stop("[LaunchBillingFlow] Formed an order", Logger::verbose)
                                        : null), AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                common.getRetryPolicies(),
                                RetryPolicies::getCreateOrderRetryProfileOverride,
                                RetryProfile::getDefault), canceller2,
                                threadPool.getExecutorService());
                    }
                    // Trying to perform this operation on a 'wrong' state, early out
                    var billingResult = BillingResult.forWrongState(
                            "LaunchBillingFlow",
                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                            stateAuthenticatedPrivonor);
                    // As in consumeAsync, a wrong state is logged only when not closed, and the
                    // Left still flows to the listener path below.
                    stateAuthenticatedPrivonor.ifNotClosed(() -> Logger.errorD(billingResult.toString()));
                    return FutureUtils.completedAsLeft(billingResult);
                },
                threadPool.getExecutorService());
        FutureUtils.ifCompleted(future2, either -> {
            // The rest runs on the main thread because it opens an activity. completionFuture
            // gathers one outcome: Left with an error, or Right with optional purchases.
            scheduleOnMainThread(() -> {
                var completionFuture = new CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>>();
                final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
                either.voidFold(
                        billingResult -> FutureUtils.completeAsLeft(completionFuture, billingResult),
                        orderInfo -> {
                            Logger.debug("Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                    orderInfo.skuNe,
                                    orderInfo.orderId,
                                    orderInfo.accessToken);
                            // The state is checked again on the main thread, because the client
                            // may have been closed or reverted after the order was created.
                            var stateAuthenticatedPrivonor = getBillingConnectionStateInternal();
                            if (stateAuthenticatedPrivonor.isAuthenticated())
                            {
                                var storeManager = ((BillingConnectionStatePrivonor.IAuthenticated) stateAuthenticatedPrivonor).getStoreManager();
                                // When a loaded listener is configured, it is wrapped so that a
                                // finished, failed or aborted navigation calls onLoaded on the
                                // main thread. The wrapper is added when the proxy activity starts
                                // and removed when it returns a result.
                                var optEventListener = Optional.ofNullable(eventListeners)
                                        .flatMap(listeners -> Optional.ofNullable(listeners.getLoadedListener()))
                                        .map(listener -> {
                                            NavigationEventManager.IEventListener el = (navigationEvent) -> {
                                                if (navigationEvent instanceof NavigationEvent.LoadingFinished
                                                        || navigationEvent instanceof NavigationEvent.LoadingFailed
                                                        || navigationEvent instanceof NavigationEvent.LoadingAborted)
                                                {
                                                    scheduleOnMainThread(listener::onLoaded);
                                                }
                                            };
                                            return el;
                                        });
                                try
                                {
                                    // Registration comes before opening the proxy activity. The
                                    // catch block below undoes it when opening throws, so no stale
                                    // entry remains for this flow.
                                    PaymentFlowRegistry.registerPayment(XRN, PaymentFlowRegistry.NonceType.TAGGED);
                                    // The proxy activity builds the payments intent from the
                                    // order's access token, reports back through the request code,
                                    // and on return removes the navigation listener, closes itself
                                    // and starts polling the order.
                                    ProxyActivity.open(
                                            activity,
                                            new ProxyActivityStartCallback(
                                                    (proxyActivity) -> new XPayments.IntentBuilder(proxyActivity)
                                                            .accessToken(orderInfo.accessToken)
                                                            .isSandbox(sandboxEnabled)
                                                            .build(),
                                                    RC_PRIVONOR_PAYMENT,
                                                    (proxyActivity) -> optEventListener.ifPresent(NavigationEventManager::addListener),
                                                    (resultCode, data, proxyActivity) -> {
                                                        optEventListener.ifPresent(NavigationEventManager::removeListener);
                                                        ProxyActivity.close(proxyActivity);
                                                        // Polls with no expected invoice and declineIsError
                                                        // false, so any non-DONE end, including exhaustion
                                                        // or a cancel, becomes a code-1 result. A bundle
                                                        // lookup error is folded to none, which grants a
                                                        // single purchase of the ordered SKU.
                                                        FutureUtils.ifCompleted(
                                                                queryOrderStatusAsync(
                                                                        orderInfo,
                                                                        null,
                                                                        sandboxEnabled,
                                                                        false,
                                                                        sku -> FutureUtils.map(
                                                                                resolveBundleContentsAsync(storeManager, common, sku, threadPool),
                                                                                bundleEither -> bundleEither.fold(
                                                                                        ignored -> Maybe.<ProductDetails.BundleDetails>none(),
                                                                                        maybeBundleDetails -> maybeBundleDetails),
                                                                                threadPool.getExecutorService()),
                                                                        null,
                                                                        canceller2,
                                                                        threadPool),
                                                                orderStatus -> orderStatus.voidFold(
                                                                        billingResult -> FutureUtils.completeAsLeft(completionFuture, billingResult),
                                                                        purchases -> FutureUtils.completeAsRight(completionFuture, Optional.of(purchases))),
                                                                threadPool.getExecutorService());
                                                    }));
                                }
                                catch (Exception e)
                                {
                                    // The payment entry is unregistered and the navigation
                                    // listener removed before failing, since the result callback
                                    // that would do this never runs.
                                    PaymentFlowRegistry.unregisterPayment(XRN);
                                    Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                    optEventListener.ifPresent(NavigationEventManager::removeListener);
                                    FutureUtils.completeAsLeft(completionFuture, BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to start payment flow", e));
                                }
                            }
                            else
                            {
                                // Trying to perform this operation on a 'wrong' state, early out
                                FutureUtils.completeAsLeft(completionFuture, BillingResult.forWrongState(
                                        "LaunchBillingFlow",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                        stateAuthenticatedPrivonor));
                            }
                        });
                // Each final outcome reaches the purchases listener on the main thread, but only
                // while the client is not closed, and then any completed or cancelled handler
                // runs.
                FutureUtils.ifCompleted(completionFuture, result -> {
                    if (timer != null)
                    {
                        timer.stop("[LaunchBillingFlow] Total", Logger::verbose);
                    }
                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> result.voidFold(
                            billingResult -> {
                                // Only the exact USER_CANCELED constant is swapped for the
                                // SKU-specific cancellation error. Other results, including those
                                // carrying code 1 built elsewhere, pass through unchanged.
                                getListener().onPurchasesUpdated(
                                        billingResult == BillingResultHelper.USER_CANCELED
                                                ? onCancelled.get().toBillingResult(billingResult.getResponseCode())
                                                : billingResult,
                                        null);
                                // Compares response codes, so a cancellation result with any
                                // message still triggers the cancelled handler, when one is
                                // configured.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED && eventListeners != null)
                                {
                                    var handler = eventListeners.getCancelledListener();
                                    if (handler != null)
                                    {
                                        handler.onCancelled();
                                    }
                                }
                            },
                            optionalPurchases -> optionalPurchases.ifPresent(purchases -> {
                                // A present purchase list goes to the listener as OK before the
                                // completed handler runs. An empty Optional calls neither.
                                getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                if (eventListeners != null)
                                {
                                    var handler = eventListeners.getCompletedListener();
                                    if (handler != null)
                                    {
                                        handler.onCompleted();
                                    }
                                }
                            }))));
                }, threadPool.getExecutorService());
            });
        }, threadPool.getExecutorService());
        // OK here only means the flow was started. The actual payment outcome arrives later
        // through the purchases listener.
        return BillingResultHelper.OK;
    }

    @NonNull
    @Override
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params)
    {
        // Pays with a token issued elsewhere instead of creating an order here. The closed and
        // cancelled checks behave as in the other overload.
        if (getBillingConnectionStateInternal().isClosed())
        {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        boolean sandboxEnabled = common.isSandboxEnabled();
        var paymentToken = params.getPaymentToken();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxEnabled);
        // Names the payment token in the message that replaces a USER_CANCELED outcome for this
        // flow.
        final Supplier<Error> onCancelled = () -> Error.of("Payment flow using token has been cancelled (token=%s)",
                paymentToken);
        final @Nullable BillingFlowCanceller canceller = params.getCanceller();
        if (canceller != null && canceller.isCancelled())
        {
            return onCancelled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }
        // Same bridge as in the other overload. Here it only stops the invoice polling, since no
        // order is created.
        final @Nullable AsyncRetryScheduler.Canceller canceller2 = Optional.ofNullable(canceller)
                .map(item -> {
                    var nested = new AsyncRetryScheduler.Canceller();
                    canceller.setCallback(nested::cancel);
                    return nested;
                })
                .orElse(null);
        var future = authenticateAsync(timer != null ? (t) -> t.stop("[LaunchBillingFlow] Authenticated", Logger::verbose) : null);
        // Authentication must succeed before the payments screen opens, and its failure completes
        // the flow with that error.
        FutureUtils.ifCompleted(future, authValue -> {
            scheduleOnMainThread(() -> {
                var completionFuture = new CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>>();
                authValue.voidFold(
                        billingResult -> FutureUtils.completeAsLeft(completionFuture, billingResult),
                        authState -> {
                            Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
                            try
                            {
                                // Builds and discards an intent with a throwaway token to load the
                                // payments module before the real intent. Any exception here is
                                // ignored, so warm-up never blocks the flow.
                                new XPayments.IntentBuilder(activity)
                                        .accessToken(new AccessToken("dummy"))
                                        .isSandbox(sandboxEnabled)
                                        .setPayStationClosedCallback(ignored -> {})
                                        .build();
                            }
                            catch (Exception e)
                            {
                                // Only warms up the payments module, the result is discarded
                            }
                            // The state is checked again on the main thread after authentication,
                            // as in the other overload.
                            var stateAuthenticatedPrivonor = getBillingConnectionStateInternal();
                            if (stateAuthenticatedPrivonor.isAuthenticated())
                            {
                                // The caller's payment token becomes the access token for both the
                                // payments screen and the invoice polling afterwards.
                                var accessToken = new AccessToken(params.getPaymentToken());
                                var optEventListener = Optional.ofNullable(eventListeners)
                                        .flatMap(listeners -> Optional.ofNullable(listeners.getLoadedListener()))
                                        .map(listener -> {
                                            NavigationEventManager.IEventListener el = (navigationEvent) -> {
                                                if (navigationEvent instanceof NavigationEvent.LoadingFinished
                                                        || navigationEvent instanceof NavigationEvent.LoadingFailed
                                                        || navigationEvent instanceof NavigationEvent.LoadingAborted)
                                                {
                                                    scheduleOnMainThread(listener::onLoaded);
                                                }
                                            };
                                            return el;
                                        });
                                // Fresh per-flow reference registered as non-tagged. Unlike the
                                // order flow, it is not added to any redirect URL here.
                                var XRN = UUID.randomUUID().toString();
                                try
                                {
                                    PaymentFlowRegistry.registerPayment(XRN, PaymentFlowRegistry.NonceType.NON_TAGGED);
                                    ProxyActivity.open(
                                            activity,
                                            new ProxyActivityStartCallback(
                                                    (proxyActivity) -> new XPayments.IntentBuilder(proxyActivity)
                                                            .accessToken(accessToken)
                                                            .isSandbox(sandboxEnabled)
                                                            .build(),
                                                    RC_PRIVONOR_PAYMENT,
                                                    (proxyActivity) -> optEventListener.ifPresent(NavigationEventManager::addListener),
                                                    (resultCode, data, proxyActivity) -> {
                                                        optEventListener.ifPresent(NavigationEventManager::removeListener);
                                                        ProxyActivity.close(proxyActivity);
                                                        // Polls with no expected invoice and no onCancelled
                                                        // supplier, so exhaustion or cancellation ends as
                                                        // the generic error from queryInvoiceStatusAsync.
                                                        FutureUtils.ifCompleted(
                                                                queryInvoiceStatusAsync(accessToken, null, sandboxEnabled, null, canceller2, null, threadPool),
                                                                invoiceStatus -> invoiceStatus.voidFold(
                                                                        billingResult -> FutureUtils.completeAsLeft(completionFuture, billingResult),
                                                                        invoice -> {
                                                                            // DONE becomes success with an empty purchase list.
                                                                            // Every other definitive status, cancelled included,
                                                                            // becomes the USER_CANCELED constant, which is
                                                                            // reworded before it reaches the listener.
                                                                            if (invoice.getStatus() == InvoicesDataResponse.Status.DONE)
                                                                            {
                                                                                FutureUtils.completeAsRight(completionFuture, Pair.create(invoice, Collections.<Purchase>emptyList()));
                                                                            }
                                                                            else
                                                                            {
                                                                                FutureUtils.completeAsLeft(completionFuture, BillingResultHelper.USER_CANCELED);
                                                                            }
                                                                        }),
                                                                threadPool.getExecutorService());
                                                    }));
                                }
                                catch (Exception e)
                                {
                                    PaymentFlowRegistry.unregisterPayment(XRN);
                                    Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                    optEventListener.ifPresent(NavigationEventManager::removeListener);
                                    FutureUtils.completeAsLeft(completionFuture, Error.of(e, "Failed to start payment flow").toBillingResult());
                                }
                            }
                            else
                            {
                                // Trying to perform this operation on a 'wrong' state, early out
                                var billingResult = BillingResult.forWrongState(
                                        "LaunchBillingFlow",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                        stateAuthenticatedPrivonor);
                                // The wrong state completes the flow as an error without logging,
                                // unlike the order-based overload.
                                FutureUtils.completeAsLeft(completionFuture, billingResult);
                            }
                        });
                FutureUtils.ifCompleted(completionFuture, result -> {
                    if (timer != null)
                    {
                        timer.stop("[LaunchBillingFlow] Total", Logger::verbose);
                    }
                    scheduleOnMainThread(() -> {
                        // Results are delivered only when the client is not closed at that time,
                        // with the same cancel handling as the other overload.
                        getBillingConnectionStateInternal().ifNotClosed(() -> {
                            result.voidFold(
                                    billingResult -> {
                                        getListener().onPurchasesUpdated(
                                                billingResult == BillingResultHelper.USER_CANCELED
                                                        ? onCancelled.get().toBillingResult(billingResult.getResponseCode())
                                                        : billingResult,
                                                null);
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED && eventListeners != null)
                                        {
                                            var handler = eventListeners.getCancelledListener();
                                            if (handler != null)
                                            {
                                                handler.onCancelled();
                                            }
                                        }
                                    },
                                    queryResult -> {
                                        // The list built on DONE is empty, so success goes to the
                                        // info log with the invoice ID and not to
                                        // onPurchasesUpdated, and the completed handler still
                                        // runs.
                                        var purchases = queryResult.second;
                                        if (!purchases.isEmpty())
                                        {
                                            getListener().onPurchasesUpdated(
                                                    BillingResultHelper.OK,
                                                    purchases);
                                        }
                                        else
                                        {
                                            Logger.info("[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)",
                                                    queryResult.first.getInvoiceId());
                                        }
                                        if (eventListeners != null)
                                        {
                                            var handler = eventListeners.getCompletedListener();
                                            if (handler != null)
                                            {
                                                handler.onCompleted();
                                            }
                                        }
                                    });
                        });
                    });
                }, threadPool.getExecutorService());
            });
        }, threadPool.getExecutorService());
        // Returned before any payment happens. The outcome arrives through the purchases listener.
        return BillingResultHelper.OK;
    }

    @NonNull
    private static List<BundleContentLeaf>
    flattenBundleContents(@NonNull List<ProductDetails.ContentItem> bundleContents, int quantity)
    {
        // Recurses depth first, so leaves keep bundle order, and each level multiplies quantities.
        // An order of 2 of a bundle with 3 of A and 2 of bundle B, where B holds 5 of C, gives A×6
        // and C×20.
        final List<BundleContentLeaf> flattenedItems = new ArrayList<>();
        for (ProductDetails.ContentItem item : bundleContents)
        {
            final int totalQuantity = item.getQuantity() * quantity;
            // A nested bundle with no contents is kept as a leaf under its own SKU and is not
            // dropped.
            if (item.getType() == ProductDetails.ContentItem.Type.BUNDLE && !item.getContents().isEmpty())
            {
                flattenedItems.addAll(flattenBundleContents(item.getContents(), totalQuantity));
            }
            else
            {
                flattenedItems.add(new BundleContentLeaf(item.getSku(), totalQuantity));
            }
        }
        return flattenedItems;
    }

    /**
     * Looks up one SKU through the product query. A missing map entry or a missing item gives
     * Right none. A fetch error gives a Left. A found item gives its bundle details, or none when
     * it is not a bundle.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, Maybe<ProductDetails.BundleDetails>>>
    resolveBundleContentsAsync(@NonNull PrivonorStoreManager storeManager,
                               @NonNull ConfigWithoutIntegration.Common common,
                               @NonNull NonEmptyString sku,
                               @NonNull ThreadPool threadPool)
    {
        // The single-SKU query uses the same locale, batching and retry settings as product detail
        // queries, with no duration reporter.
        final var fetchedVirtualItems = fetchVirtualItemsBySkusAsync(
                storeManager,
                common,
                Collections.singleton(sku.getString()),
                threadPool,
                null);
        return FutureUtils.map(fetchedVirtualItems, map -> {
            return Maybe.ofNullable(map.get(sku.getString()))
                    .orElseGet(() -> Either.right(Maybe.none()))
                    .mapLeft(Error::toBillingResult)
                    .flatMapRight(maybeFetchedVirtualItem -> maybeFetchedVirtualItem
                            .fold(
                                    fetchedVirtualItem -> ProductDetails.fromFetchedVirtualItem(fetchedVirtualItem)
                                            .mapRight(productDetails -> Maybe.ofNullable(productDetails.getBundleDetails())),
                                    () -> Either.right(Maybe.none())));
        }, threadPool.getExecutorService());
    }

    @NonNull
    static Either<BillingResult, List<Purchase>>
    createBillingFlowResult(@NonNull OrderInfo orderInfo,
                            long invoiceId,
                            @NonNull Maybe<ProductDetails.BundleDetails> maybeBundleDetails)
    {
        // Bundle details expand into one purchase per content leaf. Without them, one purchase of
        // the ordered SKU is made.
        return maybeBundleDetails.fold(
                bundleDetails -> createBundleBillingFlowResult(orderInfo, invoiceId, bundleDetails),
                () -> createSingleBillingFlowResult(orderInfo, invoiceId));
    }

    @NonNull
    static Either<BillingResult, List<Purchase>>
    createSingleBillingFlowResult(@NonNull OrderInfo orderInfo,
                                  long invoiceId)
    {
        final UUID signature;
        try
        {
            // The signature is derived from the invoice and order IDs. A null signature is thrown
            // so that the catch below reports it together with the order details.
            signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature == null)
            {
                throw new Exception("Failed to generate a signature for a payment result");
            }
            // A failure from createForPrivonor stays a Left. Success is wrapped in a single-item
            // list.
            return Purchase
                    .createForPrivonor(
                            orderInfo.skuNe,
                            orderInfo.quantity,
                            signature,
                            invoiceId,
                            orderInfo.orderId,
                            orderInfo.developerPayload,
                            orderInfo.externalTransactionId,
                            orderInfo.obfuscatedAccountId,
                            orderInfo.obfuscatedProfileId,
                            null,
                            null)
                    .mapRight(Collections::singletonList);
        }
        catch (Exception e)
        {
            // The exception's message only is kept in the formatted error text; the exception
            // itself is not attached.
            return Either.left(
                    Error.of(
                            "Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n  %s",
                            orderInfo.skuNe,
                            orderInfo.quantity,
                            invoiceId,
                            orderInfo.orderId,
                            e.getMessage())
                            .toBillingResult());
        }
    }

    @NonNull
    private static Either<BillingResult, List<Purchase>>
    createBundleBillingFlowResult(@NonNull OrderInfo orderInfo,
                                  long invoiceId,
                                  @NonNull ProductDetails.BundleDetails bundleDetails)
    {
        // Leaves are scaled by the order quantity, so buying 3 of a bundle grants three times each
        // content quantity.
        final List<BundleContentLeaf> flattenedItems = flattenBundleContents(
                bundleDetails.getContents(),
                orderInfo.quantity);
        // A bundle that expands to nothing is an error, not an empty success, so a paid order
        // never reports no purchases without an error.
        if (flattenedItems.isEmpty())
        {
            return Either.left(
                    Error.of(
                            "Bundle resolved to no content to grant (sku=%s order_id=%d)",
                            orderInfo.skuNe,
                            orderInfo.orderId)
                            .toBillingResult());
        }
        // One signature is made up front and shared by every purchase of the bundle, since they
        // all come from the same invoice and order.
        final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
        if (signature == null)
        {
            return Either.left(
                    Error.of(
                            "Failed to generate a signature for a bundle payment result (sku=%s invoice_id=%d order_id=%d)",
                            orderInfo.skuNe,
                            invoiceId,
                            orderInfo.orderId)
                            .toBillingResult());
        }
        // Each leaf needs a non-blank SKU or it becomes a Left naming the bundle. Valid leaves
        // become purchases carrying the order's payload, IDs and shared signature.
        return ListUtils
                .collect(
                        flattenedItems,
                        bundleItem -> NonEmptyString
                                .of(bundleItem.sku, () -> Error.of(
                                        "Bundle content has a blank SKU, cannot grant it (bundle_sku=%s order_id=%d)",
                                        orderInfo.skuNe,
                                        orderInfo.orderId))
                                .mapLeft(Error::toBillingResult)
                                .flatMapRight(sku -> Purchase
                                        .createForPrivonor(
                                                sku,
                                                bundleItem.quantity,
                                                signature,
                                                invoiceId,
                                                orderInfo.orderId,
                                                orderInfo.developerPayload,
                                                orderInfo.externalTransactionId,
                                                orderInfo.obfuscatedAccountId,
                                                orderInfo.obfuscatedProfileId,
                                                null,
                                                null))
                                .mapRight(Maybe::of));
    }

    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, OrderInfo>>
    createOrderAsync(@NonNull BillingFlowParams params,
                     @NonNull BillingFlowParams.ProductDetailsParams detailsParams,
                     @Nullable Integer quantity,
                     @NonNull Context context,
                     @NonNull AuthenticatorWithToken authenticator,
                     @NonNull ConfigWithoutIntegration.Common common,
                     @NonNull ConfigWithoutIntegration.Payments payments,
                     @NonNull ConfigWithoutIntegration.Payments.Activity payStationActivity,
                     @NonNull final PrivonorStoreManager storeManager,
                     @NonNull final ThreadPool threadPool,
                     @NonNull String XRN,
                     @Nullable Consumer<StartStopWatch> reportDuration)
    {
        // Returns a future completed later by the store call. The payment options are assembled on
        // the executor so the main-thread caller is not blocked.
        final StartStopWatch timer = reportDuration != null ? new StartStopWatch() : null;
        final var future = new CompletableFuture<Either<BillingResult, OrderInfo>>();
        final ProductDetails productDetails = detailsParams.getProductDetails();
        CompletableFuture.runAsync(() -> {
            Logger.debug("Started creating an order for a product (sku=%s)", productDetails.getProductId());
            final String redirectUrl = payments.getRedirectUrl();
            final String scheme = "app://xpayment." + context.getPackageName();
            final Uri.Builder redirectUrlBuilder = Uri.parse(redirectUrl != null ? redirectUrl : scheme).buildUpon();
            if (redirectUrl == null)
            {
                redirectUrlBuilder.appendQueryParameter("__xrn", XRN);
            }
            final String payStationReturnUrl = redirectUrlBuilder.build().toString();

            Logger.debug("Payments redirect URL: " + payStationReturnUrl);

            // The locale override wins. Otherwise the device locale is used only when fallback is
            // enabled, and with neither, currency, language and country all stay null and are left
            // out of the options.
            var localeInfoOpt = OptionalUtils.or(common.getLocaleOverride(), () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
            final @Nullable String currency = localeInfoOpt.flatMap(item -> item.getCurrencyCode().map(NonEmptyString::getString)).orElse(null);
            final @Nullable String language = localeInfoOpt.map(item -> item.getLocale().getLanguage()).orElse(null);
            final @Nullable String country = localeInfoOpt.map(item -> item.getLocale().getCountry()).orElse(null);
            Logger.debug("PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                    NonEmptyString.of(currency).map(NonEmptyString::toString).orElse("n/a"),
                    NonEmptyString.of(language).map(NonEmptyString::toString).orElse("n/a"));
            var theme = payments.getTheme();
            final var userId = NonEmptyString.of(payments.getCustomUserId());
            final var developerPayload = NonEmptyString.of(params.developerPayload);
            final var obfuscatedAccountId = NonEmptyString.of(params.obfuscatedAccountId);
            final var obfuscatedProfileId = NonEmptyString.of(params.obfuscatedProfileId);
            final var paymentMethodId = Optional.ofNullable(params.paymentMethodId);
            final var externalTransactionId = NonEmptyString.of(params.externalTransactionId);
            // An unparseable tracking ID is logged and dropped, and the order is still created
            // without it.
            final var trackingId = NonEmptyString
                    .of(params.trackingId)
                    .flatMap(str -> StoreApi.TrackingId.parse(str.getString())
                            .fold(
                                    de -> {
                                        Logger.error(de);
                                        return Optional.empty();
                                    },
                                    Optional::of));
            // Insertion-ordered map of only the present values, with keys from CustomParams. An
            // order with no optional values sends an empty map.
            var customParams = new LinkedHashMap<String, String>();
            userId.ifPresent(someUserId -> customParams.put(CustomParams.CUSTOM_USER_ID, someUserId.getString()));
            developerPayload.ifPresent(payload -> customParams.put(CustomParams.CUSTOM_PAYLOAD, payload.getString()));
            obfuscatedAccountId.ifPresent(id -> customParams.put(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, id.getString()));
            obfuscatedProfileId.ifPresent(id -> customParams.put(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, id.getString()));
            externalTransactionId.ifPresent(id -> customParams.put(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, id.getString()));
            trackingId.ifPresent(id -> customParams.put(CustomParams.CUSTOM_TRACKING_ID, id.getValue()));
            // An explicit close-button setting wins. Without one, the button is shown unless the
            // payments activity is custom tabs.
            var closeButtonParams = StoreApi.PaymentOptions.MobileHeader.getDefault()
                    .withCloseButtonShown(OptionalUtils.fold(
                            Optional.ofNullable(payments.getCloseButton()),
                            ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                            () -> !Optional.ofNullable(payments.getActivity())
                                    .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                                    .isPresent()));
            // The desktop header, with logo visibility, is set only when the logo option is
            // configured; otherwise null leaves it out.
            final var showLogo = Optional
                    .ofNullable(payments.isShowLogoEnabled())
                    .map(b -> StoreApi.PaymentOptions.DesktopHeader
                            .getDefault()
                            .withLogoVisible(b));
            // Maps the configured payments activity to the browser type sent with the SDK token
            // settings. Each of the four activity kinds has its own value.
            var browserType = payStationActivity.fold(
                    () -> StoreApi.BrowserType.EXTERNAL,
                    () -> StoreApi.BrowserType.WEB_VIEW,
                    () -> StoreApi.BrowserType.CUSTOM_TABS,
                    twa -> StoreApi.BrowserType.TRUSTED_WEB_ACTIVITY);
            Logger.debug("BrowserType: %s (activity=%s)", browserType, payStationActivity);
            // Size and style come from the theme when set. A missing style falls back to the
            // default UI theme, so a theme value is passed whenever the default has one.
            final var uiParams = StoreApi.PaymentOptions.Ui
                    .getDefault()
                    .withSize(Optional
                            .ofNullable(theme.getSize())
                            .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                            .orElse(null))
                    .withTheme(Optional
                            .ofNullable(theme.getStyle())
                            .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                            .orElseGet(() -> StoreApi.PaymentOptions.Ui
                                    .getDefault()
                                    .getTheme()
                                    .orElse(null)))
                    .withDesktopHeader(showLogo.orElse(null))
                    .withMobileHeader(closeButtonParams);
            // Missing redirect condition and redirect timeout each fall back to 3. Manual
            // redirection is allowed for any status, with the configured button caption.
            var redirectPolicy = StoreApi.PaymentOptions.RedirectPolicy.getDefault()
                    .withRedirectConditions(ConfigWithoutIntegration.Payments
                            .redirectConditionToString((Optional.ofNullable(payments.getRedirectCondition()).orElse(3))))
                    .withDelay(Optional.ofNullable(payments.getRedirectTimeoutSecs()).orElse(3))
                    .withStatusForManualRedirection("any")
                    .withRedirectButtonCaption(payments.getRedirectButtonText());
            var sdkTokenSettings = StoreApi.PaymentOptions.SdkTokenSettings.getDefault()
                    .withBrowserType(browserType);
            var projectSettings = StoreApi.PaymentOptions.ProjectSettings.getDefault()
                    .withUi(uiParams)
                    .withPaymentMethodId(paymentMethodId.orElse(null))
                    .withReturnUrl(payStationReturnUrl)
                    .withRedirectPolicy(redirectPolicy)
                    .withExternalId(params.externalTransactionId)
                    .withSolution(payments.isBuyButtonSolutionEnabled() ? StoreApi.Solution.BUY_BUTTON : null)
                    .withSdkTokenSettings(sdkTokenSettings)
                    .withEmailConsent(payments.isEmailCollectionConsentOptInEnabled());

            // The detected install source is logged and passed only when known.
            var installSource = StoreApi.InstallSource.detect(context);
            Logger.debug("InstallSource: " + installSource.map(StoreApi.InstallSource::getValue).orElse("n/a"));

            var payOptions = StoreApi
                    .PaymentOptions
                    .getDefault()
                    .withCurrency(currency)
                    .withLocale(language)
                    .withCountry(country)
                    .withSandbox(common.isSandboxEnabled())
                    .withCustomParameters(customParams)
                    .withTrackingId(trackingId.orElse(null))
                    .withInstallSource(installSource.orElse(null))
                    .withProjectSettings(projectSettings);
            // A null quantity means one unit. The same value goes to the store and into OrderInfo,
            // so purchases are later sized from it.
            final int quantityNe = quantity != null ? quantity : 1;

            // A store failure completes the future with a Left that keeps the failure's
            // recoverability. A message containing the listed error code also gets an explanatory
            // hint in the log.
            FutureUtils.voidFold(
                    storeManager.createOrderBySkuAsync(productDetails.getProductId(), payOptions, quantityNe, params.externalTransactionToken, threadPool.getExecutorService()),
                    failure -> {
                        final var failureDetails = Optional
                                .of(failure.message)
                                .flatMap(msg -> OptionalUtils.of(msg.contains("[0401-2000]"), () -> StringUtils.format(
                                        "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, " +
                                                "but you're not specifying the ID via `%s.%s`, " +
                                                "see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                        BillingFlowParams.class.getSimpleName(),
                                        BillingFlowParams.ProductDetailsParams.class.getSimpleName())));
                        Logger.error("Failed to create an order on Privonor (sku=%s): %s%s",
                                productDetails.getProductId(),
                                failure,
                                failureDetails.map(str -> " (" + str + ")").orElse(""));
                        FutureUtils.completeAsLeft(
                                future,
                                Error.of("Failed to create order for an item (sku=%s): %s", productDetails.getProductId(), failure)
                                        .withRecoverability(failure.getRecoverability())
                                        .toBillingResult());
                    },
                    success -> {
                        Logger.debug("Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                                productDetails.getProductId(),
                                success.getOrderId(),
                                success.getToken());
                        if (reportDuration != null)
                        {
                            reportDuration.accept(timer);
                        }
                        // The product ID must be non-empty to build OrderInfo. A blank one turns
                        // an order already created into ITEM_UNAVAILABLE.
                        OptionalUtils.voidFold(
                                NonEmptyString.of(productDetails.getProductId()),
                                sku -> FutureUtils.completeAsRight(
                                        future,
                                        new OrderInfo(
                                                success.getOrderId(),
                                                new AccessToken(success.getToken()),
                                                sku,
                                                quantityNe,
                                                params.developerPayload,
                                                params.externalTransactionId,
                                                params.obfuscatedAccountId,
                                                params.obfuscatedProfileId,
                                                payStationActivity)),
                                () -> FutureUtils.completeAsLeft(
                                        future,
                                        BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product doesn't have a valid SKU specified"))
                        );
                    },
                    threadPool.getExecutorService());
        }, threadPool.getExecutorService());

        // Returned right away. It completes only after the store call, so callers must not expect
        // a result on return.
        return future;
    }

    @NonNull
    private static CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>>
    fetchVirtualItemsBySkusAsync(@NonNull PrivonorStoreManager manager, @NonNull ConfigWithoutIntegration.Common common, @NonNull Set<String> skus, @NonNull ThreadPool pool, @Nullable Consumer<StartStopWatch> reporter)
    {
        // Locale resolution matches createOrderAsync, but only language and country are sent with
        // product queries.
        var localeInfoOpt = OptionalUtils.or(common.getLocaleOverride(), () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
        final @Nullable String language = localeInfoOpt.map(item -> {
            return item.getLocale().getLanguage();
        }).orElse(null);
        final @Nullable String country = localeInfoOpt.map(item -> {
            return item.getLocale().getCountry();
        }).orElse(null);

        // Clamps the batch size to 1..50. A configured 200 becomes 50, 0 becomes 1, and an unset
        // value becomes 50.
        final int maxPerRequest = Math.max(1, Math.min(50,
                common
                        .getMaxItemsPerProductRequest()
                        .orElse(50)));

        // An unset parallel limit passes 0 to the store manager.
        final int maxParallel = common.getMaxParallelProductRequests()
                .orElse(0);

        // Sends the SKU set with personalization and geo-locale flags and the product query retry
        // policy. The result maps each SKU to its own outcome.
        return manager.queryVirtualItemsBySkusAsync(skus,
                language,
                country,
                common.isFetchPersonalizedProductsOnly(),
                common.isUseGeoLocaleOnProductQuery(),
                maxPerRequest,
                maxParallel,
                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                        common.getRetryPolicies(),
                        RetryPolicies::getQueryProductsRetryProfileOverride,
                        RetryProfile::getDefault),
                pool.getExecutorService(),
                reporter);
    }

    // Returns `true` when the paged fetching has to stop
    @AnyThread
    private static boolean checkIfAuthenticatedForPagedFetcher(int offset, int limit, @NonNull IBillingConnectionStatePrivonor state, @NonNull String reporterTag)
    {
        // Called before each page with the state at that moment. It returns true to stop paging
        // once the state is no longer authenticated.
        if (!state.isAuthenticated())
        {
            Logger.verbose("[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    reporterTag,
                    BillingConnectionStatePrivonor.Authenticated.getStaticName());
            return true;
        }
        return false;
    }

    @AnyThread
    @Override
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener)
    {
        // Purchase history is not offered, so the listener always receives NOT_SUPPORTED and a
        // null list.
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    @Override
    @AnyThread
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener)
    {
        if (getBillingConnectionStateInternal().isClosed())
        {
            return;
        }
        final @Nullable StartStopWatch timer = getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;
        var future = authenticateAsync(timer != null ? (t) -> t.stop("[QueryPurchases] Authenticated", Logger::verbose) : null);
        var future2 = FutureUtils.flatMapRight(
                future,
                authPayload -> {
                    // Runs under the lock because it reads and replaces both the pending query
                    // future in the state and purchasesQueryProductType.
                    synchronized (BillingClientImplPrivonor.this)
                    {
                        var connectionStateInternal = getBillingConnectionStateInternal();
                        // Not authenticated after sign-in, for example because endConnection ran:
                        // the error is logged unless closed and returned as the result.
                        if (!(connectionStateInternal instanceof BillingConnectionStatePrivonor.IAuthenticated))
                        {
                            var error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                    "[QueryPurchases]",
                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                    connectionStateInternal));
                            connectionStateInternal.ifNotClosed(() -> Logger.errorD(error));
                            return FutureUtils.completedAsLeft(error.toBillingResult());
                        }
                        // Use the same future for the same product type, so that only one actual fetch is done
                        var authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionStateInternal;
                        // A pending query is reused only when its product type equals the
                        // requested one. A request for another type starts a new query and takes
                        // over the stored future and type, so an earlier query of the first type
                        // is no longer shared.
                        var purchases = OptionalUtils
                                .fold(
                                        authenticated.getPurchasesQueryFuture().filter(pending -> params.getProductType().equals(purchasesQueryProductType)),
                                        existingFuture -> {
                                            Logger.debug("Found a pending purchases fetch request, waiting on it..");

                                            return existingFuture;
                                        },
                                        () -> {
                                            Logger.debug("No pending purchases fetch request found, creating a new one..");
                                            var queryPurchaseFuture = authenticated.getPurchaseManager().query(
                                                    authPayload.authenticatorWithToken.authToken,
                                                    params,
                                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                            getConfig().getCommon().getRetryPolicies(),
                                                            RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                                            RetryProfile::getDefault),
                                                    threadPool, timer != null ? (t) -> t.stop("[QueryPurchases] Fetched purchases", Logger::verbose) : null);
                                            // Future and type are stored together under the lock,
                                            // so a caller that arrives later matches against a
                                            // consistent pair.
                                            setBillingConnectionState(authenticated.withPurchasesQueryFutureI(queryPurchaseFuture));
                                            purchasesQueryProductType = params.getProductType();

                                            // Scheduling a removal of that future, get rid of it once it's done;
                                            // we don't care if it's successful or not
                                            FutureUtils.ifCompleted(queryPurchaseFuture, ignored -> {
                                                // On completion, any stored future is cleared under
                                                // the lock if the state is still authenticated, so
                                                // the next request starts a fresh fetch.
                                                synchronized (BillingClientImplPrivonor.this)
                                                {
                                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated)
                                                    {
                                                        var innerAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                                        innerAuthenticated.getPurchasesQueryFuture().ifPresent(nested -> {
                                                            Logger.debug("Removing existing pending purchases fetch request");
                                                            setBillingConnectionState(innerAuthenticated.withPurchasesQueryFutureI(null));
                                                        });
                                                    }
                                                }
                                            }, threadPool.getExecutorService());

                                            return queryPurchaseFuture;
                                        });
                        // Shared query results are mapped for each caller to their purchase lists,
                        // so callers waiting on the same query all get the same list.
                        return FutureUtils.mapRight(purchases, PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
                    }
                },
                threadPool.getExecutorService());
        // The listener gets the purchase list or the error on the main thread, only while the
        // client is not closed.
        FutureUtils.ifCompleted(future2, either -> {
            if (timer != null)
            {
                timer.stop("[QueryPurchases] Total", Logger::verbose);
            }
            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> either.voidFold(
                        result -> listener.onQueryPurchasesResponse(result, null),
                        list -> listener.onQueryPurchasesResponse(BillingResultHelper.OK, list)));
            });
        }, threadPool.getExecutorService());
    }

    @Override
    @AnyThread
    public void startConnection(@NonNull BillingClientStateListener listener)
    {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        // Setup outcome: empty means closed while connecting, so no callback. Left is the state
        // found instead of Disconnected. Right holds either a setup error or the new Connected
        // state.
        var setupFuture = new CompletableFuture<Optional<Either<WrongConnectionState, Either<BillingResult, BillingConnectionStatePrivonor.Connected>>>>();
        // The handler is attached before any path can complete the future, so every outcome
        // reaches the listener.
        FutureUtils.ifCompleted(setupFuture, optionalState -> {
            optionalState.ifPresent(either -> {
                either.voidFold(
                        wrongState -> {
                            var state = wrongState.connectionState;
                            // An already connected client reports OK without setting up again. A
                            // client still connecting gets ALREADY_CONNECTING, and a closed one
                            // gets SERVICE_DISCONNECTED.
                            if (state.isConnected())
                            {
                                Logger.warn("Client is already initialized. No need to re-initialize");
                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
                            }
                            else if (state.isConnecting())
                            {
                                Logger.warn("Client is already being initialized");
                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
                            }
                            else if (state.isClosed())
                            {
                                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                            }
                            else
                            {
                                // Any other state, not Disconnected and none of the cases above,
                                // is reported as a wrong-state error.
                                var error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                        "Client initialization has been attempted while in a",
                                        BillingConnectionStatePrivonor.Disconnected.getInstance().toString(), state));
                                Logger.warn(error.toString());
                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(error.toBillingResult()));
                            }
                        },
                        initValue -> {
                            scheduleOnMainThread(() -> {
                                if (timer != null)
                                {
                                    timer.stop("[StartConnection] Total", Logger::verbose);
                                }
                                // A setup failure calls endConnection before notifying, so the
                                // client ends Closed with its executor shut down and must be
                                // recreated.
                                initValue.voidFold(
                                        billingResult -> {
                                            endConnection();
                                            listener.onBillingSetupFinished(billingResult);
                                        },
                                        initedState -> {
                                            synchronized (BillingClientImplPrivonor.this)
                                            {
                                                // The Connected state is committed only if the
                                                // client is still Connecting; an endConnection in
                                                // the meantime leaves Closed in place, the new
                                                // state's JWT cache is shut down and the listener
                                                // is not called.
                                                if (getBillingConnectionStateInternal().isConnecting())
                                                {
                                                    setBillingConnectionState(initedState);
                                                    listener.onBillingSetupFinished(BillingResultHelper.OK);
                                                    // Unless deferred authentication is enabled, sign-in
                                                    // starts on a later main-thread task, after
                                                    // onBillingSetupFinished has returned.
                                                    if (!common.isDeferredAuthenticationEnabled())
                                                    {
                                                        // just attempt to authenticate while not blocking the listener call
                                                        scheduleOnMainThread(() -> {
                                                            authenticateAsync(timer != null ? (t) -> t.stop("[StartConnection] Authenticated", Logger::verbose) : null);
                                                        });
                                                    }
                                                }
                                                else
                                                {
                                                    initedState.getJWTCache().shutdown();
                                                    Logger.warn(BillingResult.forWrongState(
                                                            "StartConnection",
                                                            BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                                            getBillingConnectionStateInternal()).toString());
                                                }
                                            }
                                        });
                            });
                        });
            });
        });

        synchronized (BillingClientImplPrivonor.this)
        {
            var currentState = getBillingConnectionStateInternal();
            // Only a Disconnected client starts setup. Connecting is set synchronously under the
            // lock, so a second call right away gets ALREADY_CONNECTING.
            if (currentState.isDisconnected())
            {
                Logger.verbose("Client has started the initialization process (version: %s)", "3.0.52");
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
                CompletableFuture.runAsync(() -> {
                    // Checked again on the executor under the lock, because endConnection may have
                    // closed the client before this task ran.
                    synchronized (BillingClientImplPrivonor.this)
                    {
                        if (getBillingConnectionStateInternal().isConnecting())
                        {
                            ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
                            // Domain overrides apply only when at least one of production or
                            // sandbox is set. An override config with both null counts as none.
                            var maybeDomains = Optional.ofNullable(payments.getDomainOverrideConfig()).flatMap(item -> {
                                var maybeProduction = Optional.ofNullable(item.getProductionDomain());
                                var maybeSandbox = Optional.ofNullable(item.getSandboxDomain());
                                if (!maybeProduction.isPresent() && !maybeSandbox.isPresent())
                                {
                                    return Optional.empty();
                                }
                                return Optional.of(Pair.create(maybeProduction, maybeSandbox));
                            });
                            var domainSettingsFuture = new CompletableFuture<Void>();
                            OptionalUtils.voidFold(
                                    maybeDomains,
                                    domains -> {
                                        // The payments library's domain config is set on the main
                                        // thread, with the same domains for both Pay Station
                                        // versions. Setup waits for it through
                                        // domainSettingsFuture.
                                        scheduleOnMainThread(() -> {
                                            var domainConfig = PayStationDomainConfig.newBuilder()
                                                    .setProductionDomain(domains.first.orElse(null))
                                                    .setSandboxDomain(domains.second.orElse(null))
                                                    .build();
                                            XPayments.setCustomDomainConfig(CustomDomainConfig.newBuilder()
                                                    .setDomainConfig(XPayments.PayStationVersion.V3, domainConfig)
                                                    .setDomainConfig(XPayments.PayStationVersion.V4, domainConfig)
                                                    .build());
                                            Logger.debug("Applied domain overrides (production=%s sandbox=%s)",
                                                    domains.first.orElse("<default>"),
                                                    domains.second.orElse("<default>"));
                                            domainSettingsFuture.complete(null);
                                        });
                                    },
                                    () -> {
                                        domainSettingsFuture.complete(null);
                                    });
                            // After the domains, the embedded browser settings and the Pay Station
                            // cache are set up on the main thread. Any exception there is logged,
                            // and setup continues regardless.
                            var loadCacheFuture = FutureUtils.flatMap(domainSettingsFuture, ignored -> {
                                var outFuture = new CompletableFuture<Void>();
                                scheduleOnMainThread(() -> {
                                    try
                                    {
                                        var activity = payments.getActivity();
                                        // Browser provider lists, weights and fallback are pushed
                                        // into the payments library's static settings only for an
                                        // embedded browser activity.
                                        if (activity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser)
                                        {
                                            var embeddedBrowser = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) activity;
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedProviders(embeddedBrowser.getBlacklistedProviders());
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedProviderBlacklistEnabled(embeddedBrowser.isInternalProviderBlacklistEnabled());
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedTWAProviders(embeddedBrowser.getBlacklistedTWAProviders());
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(embeddedBrowser.isInternalTWAProviderBlacklistEnabled());
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserProviderWeights(embeddedBrowser.getProviderWeights());
                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserFallbackToFirstAvailableTWA(embeddedBrowser.isFallbackToFirstAvailableTWAProvider());
                                        }

                                        PayStationCache.Companion.getInstance(getContext());
                                        Logger.debug("Initialized PayStation activity cache");
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.warn(e, "Failed to initialize the PayStation cache");
                                    }
                                    outFuture.complete(null);
                                });
                                return outFuture;
                            }, threadPool.getExecutorService());
                            // The JWT cache is created last. Its failure becomes a BillingResult,
                            // and its success becomes the Connected state that the completion
                            // handler commits.
                            var launchingState = FutureUtils.map(
                                    loadCacheFuture,
                                    ignored -> JWTCache
                                            .create(getContext(), 0, null)
                                            .mapBoth(
                                                    Error::toBillingResult,
                                                    BillingConnectionStatePrivonor.Connected::new),
                                    threadPool.getExecutorService());
                            // Final resulting future
                            FutureUtils.ifCompleted(launchingState, completedState -> {
                                setupFuture.complete(Optional.of(Either.right(completedState)));
                            }, threadPool.getExecutorService());
                        }
                        else
                        {
                            // No longer Connecting: a closed client completes with empty and no
                            // callback, while any other state reports a wrong-state error, whose
                            // handler then calls endConnection.
                            setupFuture.complete(
                                    OptionalUtils.of(
                                            // This is theoretically possible if someone calls a client's `endConnection` in the interim
                                            !getBillingConnectionStateInternal().isClosed(),
                                            () -> Either.right(Either.left(BillingResult.forWrongState(
                                                    "Connecting",
                                                    BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                                    getBillingConnectionStateInternal())))));
                        }
                    }
                }, threadPool.getExecutorService());
            }
            else
            {
                // Reports the current state to the handler above, which picks the listener result.
                setupFuture.complete(Optional.of(Either.left(new WrongConnectionState(currentState))));
            }
        }
    }

    @Override
    @AnyThread
    public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener)
    {
        // Validation succeeds only for tokens whose original order the store reports as PAID or
        // DONE.
        if (getBillingConnectionStateInternal().isClosed())
        {
            return;
        }
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        var future = authenticateAsync(timer != null ? (t) -> t.stop("[Validate] Authenticated", Logger::verbose) : null);
        var future2 = FutureUtils.flatMapRight(
                future,
                authState -> {
                    var stateInternal = getBillingConnectionStateInternal();
                    if (stateInternal instanceof BillingConnectionStatePrivonor.IAuthenticated)
                    {
                        // The token must decode and carry an original order ID. A missing token or
                        // a missing ID becomes an error before any store request.
                        return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                                .flatMapRight(optionalDecodedPurchaseTokenPrivonor -> OptionalUtils
                                        .fold(
                                                optionalDecodedPurchaseTokenPrivonor,
                                                decodedPurchaseTokenPrivonor -> Either
                                                        .ofOptional(
                                                                decodedPurchaseTokenPrivonor.getOriginalOrderId(),
                                                                () -> Error.of("Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                                                                        params.getPurchaseToken()))
                                                        .mapRight(id -> Pair.create(id, decodedPurchaseTokenPrivonor)),
                                                () -> Either.left(Error.of("A valid purchase token is required for validation"))))
                                .fold(
                                        errorBillingResult -> {
                                            return FutureUtils.completedAsLeft(errorBillingResult.toBillingResult());
                                        },
                                        originalOrderIdAndDecodedToken -> {
                                            var stateAuthenticated = (BillingConnectionStatePrivonor.IAuthenticated) stateInternal;
                                            var originalOrderId = originalOrderIdAndDecodedToken.first;
                                            var decodedToken = originalOrderIdAndDecodedToken.second;
                                            final StartStopWatch timer2 = timer != null ? new StartStopWatch() : null;
                                            // A separate timer measures only the store
                                            // order-status call, reported inside the map step.
                                            return FutureUtils.map(
                                                    stateAuthenticated
                                                            .getStoreManager()
                                                            .queryOrderStatusAsync(originalOrderId, threadPool.getExecutorService()),
                                                    either -> {
                                                        if (timer2 != null)
                                                        {
                                                            timer2.stop("[Validate] Privonor order status", Logger::verbose);
                                                        }
                                                        return either.fold(
                                                                error -> {
                                                                    // The store error is logged, and the caller gets a
                                                                    // generic message naming the purchase token.
                                                                    Logger.errorD(error);
                                                                    return Either.left(Error.of("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken())
                                                                            .toBillingResult());
                                                                },
                                                                status -> {
                                                                    // PAID or DONE gives back the caller's token as
                                                                    // success. Any other status, or no status, returns
                                                                    // code 8 with the SKU and order ID.
                                                                    if (status.contains(ignored -> ignored == StoreApi.OrderStatus.PAID || ignored == StoreApi.OrderStatus.DONE))
                                                                    {
                                                                        return Either.right(params.getPurchaseToken());
                                                                    }
                                                                    return Either.left(Error.of("The specified purchase couldn't be validated (sku=%s originalOrderId=%s)", decodedToken.getSkuNe(), originalOrderId)
                                                                            .toBillingResult(8));
                                                                });
                                                    },
                                                    threadPool.getExecutorService());

                                        });
                    }
                    // Trying to perform this operation on a 'wrong' state, early out
                    var billingResult = BillingResult.forWrongState(
                            "Validate",
                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                            stateInternal);
                    // A wrong state is returned without logging, unlike consume and the order
                    // flow.
                    return FutureUtils.completedAsLeft(billingResult);
                },
                threadPool.getExecutorService());
        FutureUtils.ifCompleted(future2, either -> {
            if (timer != null)
            {
                timer.stop("[Validate] Total", Logger::verbose);
            }
            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> {
                    either.voidFold(
                            error -> listener.onValidateResponse(error, null),
                            value -> listener.onValidateResponse(BillingResultHelper.OK, value));
                });
            });
        }, threadPool.getExecutorService());
    }

    @AnyThread
    @Override
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener)
    {
        if (getBillingConnectionStateInternal().isClosed())
        {
            return;
        }
        var common = getConfig().getCommon();
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        var future = authenticateAsync(timer != null ? (t) -> t.stop("[QueryProductDetails] Authenticated", Logger::verbose) : null);
        // An authentication failure goes straight to the listener with a null list, if the client
        // is still open by then.
        FutureUtils.voidFold(
                future,
                error -> scheduleOnMainThread(() -> {
                            getBillingConnectionStateInternal().ifNotClosed(() -> {
                                listener.onProductDetailsResponse(error, null);
                            });
                        }),
                authPayload -> {
            synchronized (BillingClientImplPrivonor.this)
            {
                var connectionStateInternal = getBillingConnectionStateInternal();
                // A wrong state after sign-in is logged at debug level and reported with a fixed
                // error message, not the wrong-state text.
                if (!(connectionStateInternal instanceof BillingConnectionStatePrivonor.IAuthenticated))
                {
                    // Trying to perform this operation on a 'wrong' state, early out
                    connectionStateInternal.ifNotClosed(() -> {
                        Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage(
                                "[QueryProductDetails]",
                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                connectionStateInternal));
                    });
                    scheduleOnMainThread(() -> {
                        getBillingConnectionStateInternal().ifNotClosed(() -> {
                            listener.onProductDetailsResponse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to create a product details query request"), null);
                        });
                    });
                    return;
                }

                var stateAuthenticatedPrivonor = (BillingConnectionStatePrivonor.IAuthenticated) connectionStateInternal;
                // Collected into a set, so a product ID requested twice is fetched once; assembly
                // still walks the original list.
                Set<String> skuList = params.getProductList().stream()
                        .map(QueryProductDetailsParams.Product::getProductId)
                        .collect(Collectors.toSet());
                Logger.debug("Fetching virtual items from the server (sku_count=%d)", skuList.size());
                var virtualItems = fetchVirtualItemsBySkusAsync(
                        stateAuthenticatedPrivonor.getStoreManager(),
                        common,
                        skuList,
                        threadPool,
                        timer != null ? (t) -> t.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose) : null);
                FutureUtils.ifCompleted(
                        virtualItems,
                        fetchedItemMap -> {
                            final StartStopWatch timer2 = timer != null ? new StartStopWatch() : null;
                            // The fetched map is turned into details on the executor, reusing
                            // memoized details per fetched item.
                            var productDetailsList = assembleQueryProductDetailsResult(
                                    params,
                                    fetchedItemMap,
                                    common.isSkipNonExistentProductsOnQuery(),
                                    common.isAllowBundlesAsInApp(),
                                    common.isAllowVirtualCurrencyAsInApp(),
                                    productDetailsMemo::getOrBuild);
                            if (timer2 != null)
                            {
                                timer2.stop("[QueryProductDetails] Assembled product details", Logger::verbose);
                            }
                            if (timer != null)
                            {
                                timer.stop("[QueryProductDetails] Total", Logger::verbose);
                            }
                            scheduleOnMainThread(() -> {
                                getBillingConnectionStateInternal().ifNotClosed(() -> {
                                    productDetailsList.voidFold(
                                            error -> listener.onProductDetailsResponse(error, null),
                                            products -> listener.onProductDetailsResponse(BillingResultHelper.OK, products));
                                });
                            });
                        },
                        threadPool.getExecutorService());
            }
        },
        threadPool.getExecutorService());
    }

    @AnyThread
    @NonNull
    private static Either<BillingResult, List<ProductDetails>>
    assembleQueryProductDetailsResult(@NonNull QueryProductDetailsParams params,
                                      @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItemMap,
                                      boolean skipNonExistentProducts,
                                      boolean acceptBundlesAsInApp,
                                      boolean acceptVcAsInApp,
                                      @NonNull Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> getOrBuild)
    {
        // Walks the requested list in order. Products resolved to none are left out, and a Left
        // from any product decides the result through ListUtils.collect.
        final List<QueryProductDetailsParams.Product> productList = params.getProductList();
        return ListUtils
                .collect(
                        productList,
                        product -> {
                            return resolveProduct(
                                    product,
                                    fetchedItemMap,
                                    skipNonExistentProducts,
                                    acceptBundlesAsInApp,
                                    acceptVcAsInApp,
                                    getOrBuild);
                        })
                .flatMapRight(productDetailsList -> {
                    // Every product skipped leaves an empty list, which becomes ITEM_UNAVAILABLE
                    // naming all requested IDs and is not reported as an empty success.
                    if (productDetailsList.isEmpty())
                    {
                        return Either.left(Error.of(
                                "No requested products could be fetched [%s]",
                                ListUtils.reduceToString(productList, QueryProductDetailsParams.Product::getProductId))
                                .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                    }
                    return Either.right(productDetailsList);
                });
    }

    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>>
    resolveProduct(@NonNull QueryProductDetailsParams.Product product,
                   @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItemMap,
                   boolean ignoreMissingProducts,
                   boolean acceptBundlesAsInApp,
                   boolean acceptVirtualCurrencyAsInApp,
                   @NonNull Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> getOrBuild)
    {
        // A missing map entry is always an error, even when missing products may be skipped. A
        // fetch error is passed through. A fetched empty item goes to the unavailable-product
        // handling.
        return (Maybe.ofNullable(fetchedItemMap.get(product.getProductId()))
                .fold(
                        fetchedVirtualItemOutcome -> {
                            return fetchedVirtualItemOutcome
                                    .mapLeft(Error::toBillingResult)
                                    .flatMapRight(maybeFetchedVirtualItem -> maybeFetchedVirtualItem.fold(
                                            fetchedItem -> {
                                                var productType = product.getProductType();
                                                // The item's type is parsed and mapped to a product
                                                // type. A missing or unparseable type falls back to
                                                // the requested type, so such an item always
                                                // matches.
                                                var actualProductType = fetchedItem.getVirtualItem().getType()
                                                        .flatMap(PrivonorItemType::parse)
                                                        .map(PrivonorItemType::getProductType)
                                                        .orElse(productType);
                                                if (matchesRequestedProductType(
                                                        productType,
                                                        actualProductType,
                                                        acceptBundlesAsInApp,
                                                        acceptVirtualCurrencyAsInApp))
                                                {
                                                    return getOrBuild.apply(fetchedItem).mapRight(Maybe::of);
                                                }
                                                else
                                                {
                                                    // A type mismatch is handled like a missing product,
                                                    // but its message names both the requested and
                                                    // actual types.
                                                    return resolveUnavailableProduct(product, Maybe.of(actualProductType), ignoreMissingProducts);
                                                }
                                            },
                                            () -> {
                                                return resolveUnavailableProduct(
                                                        product,
                                                        Maybe.none(),
                                                        ignoreMissingProducts);
                                            }));
                        },
                        () -> {
                            return Either.left(Error.of("Fetch returned no outcome for the requested product (sku=%s)", product.getProductId())
                                    .toBillingResult());
                        }));
    }

    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>>
    resolveUnavailableProduct(@NonNull QueryProductDetailsParams.Product product,
                              @NonNull Maybe<String> productTypeOpt,
                              boolean ignoreMissingProducts)
    {
        // The message names the actual type when a mismatch caused the call, else it reports plain
        // unavailability.
        var message = productTypeOpt.fold(
                actualProductType -> {
                    return StringUtils.format("Requested product is not available as the requested type (sku=%s requested_type=%s actual_type=%s)",
                            product.getProductId(), product.getProductType(), actualProductType);
                },
                () -> {
                    return StringUtils.format("Requested product (sku=%s) not available",
                            product.getProductId());
                });
        // With skipping enabled, the product is logged and resolves to none. Otherwise it is an
        // ITEM_UNAVAILABLE error that fails the whole query.
        if (ignoreMissingProducts)
        {
            Logger.warn(message);
            return Either.right(Maybe.none());
        }
        else
        {
            return Either.left(Error.of(message).toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
        }
    }

    @NonNull
    private static PrivonorApiAnalytics makeStoreAnalytics(@NonNull ConfigWithoutIntegration.Analytics analytics)
    {
        // Fixed SDK name and version. Missing engine name or version are sent as empty strings,
        // not omitted.
        return PrivonorApiAnalytics
                .getDefault()
                .withSdk("mobile")
                .withSdkVersion("3.0.52")
                .withGameEngine(Optional.ofNullable(analytics.getGameEngine()).orElse(""))
                .withGameEngineVersion(Optional.ofNullable(analytics.getGameEngineVersion()).orElse(""));
    }

    @NonNull
    static RedirectUrl makePaymentRedirectUrl(@NonNull Context context, @NonNull ConfigWithoutIntegration.Payments payments)
    {
        // A configured redirect URI gives its scheme and host. Otherwise the default is scheme
        // "app" with host "xpayment." plus the package name, the same base createOrderAsync uses.
        return Optional
                .ofNullable(payments.getRedirectUri())
                .map(item -> new RedirectUrl(item.getScheme(), item.getHost()))
                .orElseGet(() -> {
                    var defaultHost = "xpayment." + context.getPackageName();
                    return new RedirectUrl("app", defaultHost);
                });
    }

    /**
     * Scheme and host of the payment redirect. Both may be null, since a configured URI may lack
     * either part.
     */
    static final class RedirectUrl
    {
        @Nullable
        public final String scheme;
        @Nullable
        public final String host;

        public RedirectUrl(@Nullable String scheme, @Nullable String host)
        {
            this.scheme = scheme;
            this.host = host;
        }
    }
}
