/*
 * Abstract base behind the public billing client. It keeps the config, the caller's context and
 * the purchases listener from the argument bundle, and declares one abstract method for each
 * client operation. Subclasses read this shared state through package-private getters and can post
 * work to the main thread with scheduleOnMainThread. Launching a flow and checking a feature
 * return a BillingResult directly, while the other operations report through the listener they are
 * given.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Implementation behind {@link BillingClient}; every public operation of the client is passed to
 * one of the abstract methods here.
 */
abstract class IBillingClientImpl {
    @NonNull
    private final ConfigWithoutIntegration config;
    @NonNull
    private final Context context;
    @NonNull
    private final PurchasesUpdatedListener listener;

    /**
     * Accepts either argument type, so the factory can pass its integration-free base. The thread
     * pool in the arguments is not stored by this base class.
     */
    protected IBillingClientImpl(@NonNull final BillingClientImplArgsBase<? extends ConfigWithoutIntegration> args) {
        this.config = args.getConfig();
        this.context = args.getContext();
        this.listener = args.getListener();
    }

    @NonNull
    ConfigWithoutIntegration getConfig() {
        return config;
    }

    /**
     * The Context as passed to {@link BillingClient#newBuilder(Context)}, not its application
     * context.
     */
    @NonNull
    Context getContext() {
        return context;
    }

    @NonNull
    PurchasesUpdatedListener getListener() {
        return listener;
    }

    @AnyThread
    void scheduleOnMainThread(@NonNull final Runnable action) {
        // May be called from any thread; the action is handed to MainThreadScheduler to run on the
        // main thread.
        MainThreadScheduler.schedule(action);
    }

    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params);

    /**
     * Overload for flows paid with an externally created payment token; its parameters are
     * described by BillingFlowTokenParams.
     */
    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params);

    public abstract void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener);

    public abstract void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener);

    public abstract void endConnection();

    public abstract void getBillingConfigAsync(@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener);

    public abstract void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener);

    public abstract void startConnection(@NonNull BillingClientStateListener listener);

    @NonNull
    public abstract BillingResult isFeatureSupported(@NonNull String feature);

    public abstract void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback);

    @NonNull
    public abstract IBillingConnectionState getBillingConnectionState();
}
