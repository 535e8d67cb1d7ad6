package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base client class for working with Privonor Android SDK.
 */
public class BillingClient {

  private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;

  private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;

  /**
   * Upper bound for the blocking build() wait, in seconds; it is converted to milliseconds there.
   */
  private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30.0f;

  /**
   * Every public operation is passed straight to this implementation; this class adds only
   * argument wrapping and state mapping.
   */
  @NonNull
  private final IBillingClientImpl impl;

  /**
   *  Response codes returned by the billing client.
   */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface BillingResponseCode {
    /**
     * Requested feature is not supported by Play Store on the current device.
     */
    int FEATURE_NOT_SUPPORTED = -2;
    /**
     * Play Store service is not connected now - potentially transient state.
     */
    int SERVICE_DISCONNECTED = -1;
    /**
     * Success.
     */
    int OK = 0;
    /**
     * User pressed back or canceled a dialog.
     */
    int USER_CANCELED = 1;
    /**
     * Network connection is down.
     */
    int SERVICE_UNAVAILABLE = 2;
    /**
     * Billing API version is not supported for the type requested.
     */
    int BILLING_UNAVAILABLE = 3;
    /**
     * Requested product is not available for purchase.
     */
    int ITEM_UNAVAILABLE = 4;
    /**
     * Invalid arguments provided to the API.
     */
    int DEVELOPER_ERROR = 5;
    /**
     * Fatal error during the API action.
     */
    int ERROR = 6;
    /**
     * Failure to purchase since item is already owned.
     */
    int ITEM_ALREADY_OWNED = 7;
    /**
     * Failure to consume since item is not owned.
     */
    int ITEM_NOT_OWNED = 8;
    /**
     * A network error occurred during the operation.
     */
    int NETWORK_ERROR = 12;
  }

  /**
   * Annotations for the product types known by {@link BillingClient}.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE_USE)
  public @interface ProductType {
    /**
     * A type of SKU for subscription product.
     */
    String SUBS = "subs";
    /**
     * A type of SKU for in-app product.
     */
    String INAPP = "inapp";

    /**
     * A type of SKU for a bundle of products.
     */
    String BUNDLE = "bundle";

    /**
     * A type of SKU for a virtual currencies.
     */
    String VIRTUAL_CURRENCY = "virtual_currency";

    /**
     * A type of SKU for Google Play Pass subscriptions.
     */
    String PLAY_PASS_SUBS = "play_pass_subs";
  }

  /**
   * Annotations for connection state returned from the {@link #getConnectionState()}.
   */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ConnectionState {
    /**
     * Represents the disconnected state of the current connection.
     */
    int DISCONNECTED = 0;

    /**
     * Represents the connecting state of the current connection.
     */
    int CONNECTING = 1;

    /**
     * Represents the connected state of the current connection.
     */
    int CONNECTED = 2;

    /**
     * Represents the closed state of the current connection.
     */
    int CLOSED = 3;
  }

  /**
   * Feature keys accepted by isFeatureSupported.
   */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface FeatureType {
    /**
     * Launch a price change confirmation flow.
     */
    String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";

    /**
     * Purchase/query for subscriptions.
     */
    String SUBSCRIPTIONS = "subscriptions";

    /**
     * Subscriptions update/replace.
     */
    String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";

    /**
     * The key of the feature for Alternative billing only so that its details can be queried.
     */
    String ALTERNATIVE_BILLING_ONLY = "jjj";

    /**
     * The key of the feature for Billing Config support.
     */
    String BILLING_CONFIG = "ggg";

    /**
     * Feature for in-app messaging.
     */
    String IN_APP_MESSAGING = "bbb";

    /**
     * Feature for ProductDetails purchase/querying.
     */
    String PRODUCT_DETAILS = "fff";
  }

  @NonNull
  @UiThread
  public BillingResult launchBillingFlow(
    @NonNull final Activity activity,
    @NonNull final BillingFlowParams params
  ) {
    return impl.launchBillingFlow(activity, params);
  }

  /**
   * Launches a token-based purchase flow for the given payment token.
   */
  @NonNull
  @UiThread
  public BillingResult launchBillingFlow(
    @NonNull final Activity activity,
    @NonNull final String paymentToken,
    @Nullable final String developerPayload
  ) {
    // Errors from building the params or from launching the flow are returned as a BillingResult
    // instead of being thrown to the UI caller. The error message includes the payment token.
    try {
      final BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder()
        .setPaymentToken(paymentToken)
        .setDeveloperPayload(developerPayload)
        .build();
      return impl.launchBillingFlow(activity, params);
    } catch (final Exception exc) {
      return Error
        .of(exc, "Failed to launch a token based billing flow (token=%s)", paymentToken)
        .toBillingResult();
    }
  }

  @NonNull
  @UiThread
  public BillingResult launchBillingFlow(
    @NonNull final Activity activity,
    @NonNull final BillingFlowTokenParams params
  ) {
    return impl.launchBillingFlow(activity, params);
  }

  /**
   * This method is package-private, so it can only be called from within this package.
   */
  @AnyThread
  void acknowledgePurchase(
    @NonNull final AcknowledgePurchaseParams params,
    @NonNull final AcknowledgePurchaseResponseListener listener
  ) {
    impl.acknowledgePurchase(params, listener);
  }

  @AnyThread
  public void consumeAsync(
    @NonNull final ConsumeParams params,
    @NonNull final ConsumeResponseListener listener
  ) {
    impl.consumeAsync(params, listener);
  }

  @AnyThread
  public void validateAsync(
    @NonNull ValidateParams params,
    @NonNull ValidateResponseListener listener
  ) {
    impl.validateAsync(params, listener);
  }

  /**
   * Closes the connection.
   * Call this method once you are done with this BillingClient reference.
   */
  @AnyThread
  public void endConnection() {
    // Call this once, when you are done with the client; after that getConnectionState may report
    // CLOSED.
    impl.endConnection();
  }

  /**
   * This method is package-private, like acknowledgePurchase.
   */
  @AnyThread
  void getBillingConfigAsync(
    @NonNull final GetBillingConfigParams params,
    @NonNull final BillingConfigResponseListener listener
  ) {
    impl.getBillingConfigAsync(params, listener);
  }

  @AnyThread
  public void queryProductDetailsAsync(
    @NonNull final QueryProductDetailsParams params,
    @NonNull final ProductDetailsResponseListener listener
  ) {
    impl.queryProductDetailsAsync(params, listener);
  }

  /**
   * This method is package-private, like acknowledgePurchase.
   */
  @AnyThread
  void queryPurchaseHistoryAsync(
    @NonNull final QueryPurchaseHistoryParams params,
    @NonNull final PurchaseHistoryResponseListener listener
  ) {
    impl.queryPurchaseHistoryAsync(params, listener);
  }

  /**
   * Queries the user's purchases and delivers them to the listener.
   */
  @AnyThread
  public void queryPurchasesAsync(
    @NonNull final QueryPurchasesParams params,
    @NonNull final PurchasesResponseListener listener
  ) {
    impl.queryPurchasesAsync(params, listener);
  }

  /**
   * Starts up BillingClient setup process asynchronously.
   * You will be notified when the billing client is ready to make requests through the listener.
   *
   * @param listener the listener to notify when the setup process is finished.
   */
  @AnyThread
  public void startConnection(@NonNull final BillingClientStateListener listener) {
    impl.startConnection(listener);
  }

  /**
   * Query if a specific feature is supported.
   *
   * @param feature One of the values found in {@link FeatureType}.
   * @return {@link BillingResult} with feature support result.
   */
  @AnyThread
  @NonNull
  public BillingResult isFeatureSupported(@FeatureType @NonNull final String feature) {
    return impl.isFeatureSupported(feature);
  }

  @AnyThread
  public void getAuthenticationToken(@NonNull final IAuthenticationTokenCallback callback) {
    impl.getAuthenticationToken(callback);
  }

  /**
   * Returns the current connection state of the billing client.
   *
   * @return the current connection state.
   */
  @ConnectionState
  @AnyThread
  public int getConnectionState() {
    // The state is checked in the order disconnected, connecting, connected. Any state that
    // matches none of these is reported as CLOSED, so a new kind of impl state would show up as
    // CLOSED.
    final IBillingConnectionState billingConnectionState = impl.getBillingConnectionState();

    if (billingConnectionState.isDisconnected()) {
      return ConnectionState.DISCONNECTED;
    }

    if (billingConnectionState.isConnecting()) {
      return ConnectionState.CONNECTING;
    }

    if (billingConnectionState.isConnected()) {
      return ConnectionState.CONNECTED;
    }

    // Otherwise, connection is closed
    return ConnectionState.CLOSED;
  }

  /**
   * Determine whether the billing client is ready. You should verify this billing client is
   * ready before calling any other methods.
   *
   * @return {@code true} if the underlying platform client is ready, otherwise {@code false}.
   */
  @AnyThread
  public boolean isReady() {
    // Only CONNECTED counts as ready; a connecting client is not ready.
    return getConnectionState() == ConnectionState.CONNECTED;
  }

  /**
   * This builder is used to configure {@link BillingClient} to set up a {@link BillingClient}.
   */
  @AnyThread
  public static final class Builder {

    @Nullable
    private final Context context;

    @Nullable
    private PurchasesUpdatedListener listener;

    @Nullable
    private Config config;

    private boolean pendingPurchasesEnabled;

    private boolean externalPurchasingEnabled;

    /**
     * A null Context is accepted here and is only rejected later by buildAsync, so
     * newBuilder(null) itself never fails.
     */
    private Builder(@Nullable final Context context) {
      // Both flags start out as true, and the enable methods only ever set them to true.
      this.pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
      this.externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;
      this.context = context;
    }

    @NonNull
    public Builder setListener(@Nullable final PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    @NonNull
    Builder enablePendingPurchases() {
      this.pendingPurchasesEnabled = true;
      return this;
    }

    @NonNull
    Builder enableExternalPurchasing() {
      this.externalPurchasingEnabled = true;
      return this;
    }

    @NonNull
    public Builder setConfig(@Nullable final Config config) {
      this.config = config;
      return this;
    }

    /**
     * Preconditions are checked in a fixed order: context, pending purchases, external purchasing,
     * purchase listener, config. Only the first one that fails is reported, always as
     * DEVELOPER_ERROR, and nothing further is run.
     */
    public void buildAsync(@NonNull final IBillingClientCreateListener listener) {

      if (context == null) {
        listener.onBillingClientCreateFailed(BillingResult.create(
          BillingResponseCode.DEVELOPER_ERROR,
          "A valid Context is required."
        ));
        return;
      }

      if (!pendingPurchasesEnabled) {
        listener.onBillingClientCreateFailed(BillingResult.create(
          BillingResponseCode.DEVELOPER_ERROR,
          "Pending purchases for one-time products must be enabled."
        ));
        return;
      }

      if (!externalPurchasingEnabled) {
        listener.onBillingClientCreateFailed(BillingResult.create(
          BillingResponseCode.DEVELOPER_ERROR,
          "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."
        ));
        return;
      }

      if (this.listener == null) {
        listener.onBillingClientCreateFailed(BillingResult.create(
          BillingResponseCode.DEVELOPER_ERROR,
          "A valid listener for purchase updates is required."
        ));
        return;
      }

      if (config == null) {
        listener.onBillingClientCreateFailed(BillingResult.create(
          BillingResponseCode.DEVELOPER_ERROR,
          "A valid configuration is required."
        ));
        return;
      }

      // This runs only after every precondition has passed, so a rejected configuration leaves no
      // process-wide state behind.
      PaymentFlowRegistry.markProcessAlive();

      // The logger is initialised before the config is logged below, so that debug line follows
      // the configured log level.
      Logger.init(config.getCommon().getLogLevel());
      // The redirect setting is written through the Context before the client exists, so it is
      // stored even if client creation later fails.
      PaymentRedirectPreferences.persist(
        context,
        config.getPayments().isRedirectAppRelaunchEnabled()
      );
      Logger.debug(config.toString());

      final ThreadPool pool = new ThreadPool();
      final BillingClientImplArgs args = new BillingClientImplArgs(config, context, pool, this.listener);
      // The create listener is invoked through the pool's executor, so onBillingClientCreated and
      // onBillingClientCreateFailed run on a pool thread, not on the caller's thread.
      FutureUtils.ifCompleted(
        BillingClientFactory.create(args),
        either -> either.voidFold(
          listener::onBillingClientCreateFailed,
          impl -> listener.onBillingClientCreated(new BillingClient(impl))
        ),
        pool.getExecutorService()
      );
    }

    @NonNull
    public BillingClient build() throws IllegalArgumentException {
      // Bridges the callback-based buildAsync into a blocking call. Validation failures in
      // buildAsync call the listener before returning, so the future is already complete by the
      // time get() runs.
      final CompletableFuture<Either<BillingResult, BillingClient>> future = new CompletableFuture<>();
      buildAsync(new IBillingClientCreateListener() {
        @Override
        public void onBillingClientCreated(@NonNull BillingClient client) {
          FutureUtils.completeAsRight(future, client);
        }

        @Override
        public void onBillingClientCreateFailed(@NonNull BillingResult billingResult) {
          FutureUtils.completeAsLeft(future, billingResult);
        }
      });
      try {
        // Blocks the calling thread for up to ASYNC_BUILD_TIMEOUT_IN_SECS; 30.0f * 1000 gives a
        // 30000 ms wait, so avoid calling build() on the UI thread.
        final Either<BillingResult, BillingClient> either = future.get(
          (int) (ASYNC_BUILD_TIMEOUT_IN_SECS * 1000),
          TimeUnit.MILLISECONDS
        );
        // Both a failed creation and the exceptional paths below surface to the caller as
        // IllegalArgumentException, so callers have to catch that one type only.
        if (either.isLeft()) {
          throw new IllegalArgumentException(either.getLeft().getDebugMessage());
        } else {
          return either.getRight();
        }
      } catch (final TimeoutException exc) {
        throw new IllegalArgumentException(
          "Billing client creation has been going on for too long."
        );
      } catch (final ExecutionException | InterruptedException exc) {
        Logger.errorD("An exception has occurred, while building a billing client", exc);
        throw new IllegalArgumentException(
          "Billing client creation has encountered an internal unrecoverable error."
        );
      }
    }
  }

  @AnyThread
  @NonNull
  public static Builder newBuilder(@Nullable final Context context) {
    return new Builder(context);
  }

  /**
   * The constructor is private, so instances are created only by Builder after the factory
   * succeeds. Because of that, impl is never null.
   */
  @AnyThread
  private BillingClient(@NonNull IBillingClientImpl impl) {
    this.impl = impl;
  }
}
