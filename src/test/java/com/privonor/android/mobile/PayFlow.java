/*
 * Plays the screens of a purchase launched with BillingClient.launchBillingFlow. The constructor
 * opens the ProxyActivity the host was asked to start and the ActivityPayStation that the proxy
 * starts. redirect replays the payment page's return URL through PaymentRedirectActivity, and
 * close hands Pay Station's result back to the proxy, which is what ends the flow. buy chains
 * these with StandInServer's order list and pay call, while Updates records what the client
 * reports. params and products build the launch and query arguments.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.ActivityPayStation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the user's part of a launched payment flow under Robolectric: the proxy activity and Pay Station the
 * SDK opens, the payment page's redirect through PaymentRedirectActivity, and Pay Station's result; {@link #buy} does
 * one whole purchase.
 */
final class PayFlow {
    /**
     * Kept so close can deliver Pay Station's result to this proxy.
     */
    final ActivityController<ProxyActivity> proxy;
    /**
     * receiveResult must be given this exact intent to match the proxy's pending request.
     */
    final Intent payStationIntent;
    final ActivityController<ActivityPayStation> payStation;

    /** Records what onPurchasesUpdated got. */
    static final class Updates implements PurchasesUpdatedListener {
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        volatile List<Purchase> purchases;

        @Override
        public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list) {
            // The list is stored before the result is set, so once a waiter sees the result,
            // purchases holds the list from that same call.
            purchases = list;
            result.set(billingResult);
        }
    }

    /** Waits until the SDK has asked the host to open the proxy, then opens it and the Pay Station it starts. */
    PayFlow(@NonNull final Activity host) {
        Await.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        final Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        // The proxy starts Pay Station during setup, so its intent is already recorded on the
        // proxy's shadow.
        payStationIntent = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(ActivityPayStation.class.getName(), payStationIntent.getComponent().getClassName());
        payStation = Robolectric.buildActivity(ActivityPayStation.class, payStationIntent).setup();
    }

    /** The system hands the payment page's redirect to PaymentRedirectActivity; returns what it forwarded. */
    @Nullable
    static Intent redirect(@NonNull final Activity host, @Nullable final String url) {
        // A null url gives a VIEW intent with no data, so a redirect without a URI can be
        // replayed.
        final Intent view = url == null ? new Intent(Intent.ACTION_VIEW) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PaymentRedirectActivity redirect = Robolectric.buildActivity(PaymentRedirectActivity.class, view)
            .create().get();
        // The activity must finish within create. Whatever it forwarded appears as a start on the
        // host's shadow, and a null return means it forwarded nothing.
        assertTrue(redirect.isFinishing());
        return shadowOf(host).getNextStartedActivity();
    }

    /** Pay Station receives the forwarded redirect (or the user backs out); its result goes back to the proxy. */
    void close(@Nullable final Intent forwarded) {
        // A forwarded redirect reaches the running Pay Station through onNewIntent; without one
        // the user backs out. Either way Pay Station must be finishing before its result code and
        // data are read.
        if (forwarded != null) {
            payStation.newIntent(forwarded);
        } else {
            payStation.get().onBackPressed();
        }
        assertTrue(payStation.get().isFinishing());
        shadowOf(proxy.get()).receiveResult(payStationIntent, shadowOf(payStation.get()).getResultCode(),
            shadowOf(payStation.get()).getResultIntent());
    }

    /**
     * Buys one catalogue item end to end: launches the flow, opens the screens, pays the new stand-in order before Pay
     * Station closes, follows the redirect and waits for onPurchasesUpdated, which {@code updates} (the client's
     * listener) records. Returns the pay reply {order_id, invoice_id, redirect_url}.
     */
    @NonNull
    static JSONObject buy(@NonNull final BillingClient client, @NonNull final Updates updates, @NonNull final Activity host,
                          @NonNull final StandIn standIn, @NonNull final BillingFlowParams params) throws Exception {
        // Clears any earlier result so the wait below returns only for this purchase.
        updates.result.set(null);
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(host, params).getResponseCode());
        final PayFlow flow = new PayFlow(host);
        final JSONArray orders = standIn.server.listOrders();
        // The newest order is taken as the one this launch created, and its token must be the
        // access token Pay Station was opened with.
        final JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(order.getString("token"), flow.payStationIntent.getStringExtra(ActivityPayStation.EXTRA_ACCESS_TOKEN));
        // The order ID from the list selects the order to pay, and the reply carries the
        // redirect_url followed next.
        final JSONObject paid = standIn.server.payOrder(order.getLong("order_id"));
        flow.close(redirect(host, paid.getString("redirect_url")));
        Await.value(updates.result);
        return paid;
    }

    @NonNull
    static BillingFlowParams params(@NonNull final ProductDetails product, final int quantity) {
        // The flow is for exactly one product, bought in the given quantity.
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setQuantity(quantity).build()))
            .build();
    }

    @NonNull
    static List<ProductDetails> products(@NonNull final BillingClient client, @NonNull final String type,
                                         @NonNull final String... skus) {
        // Builds one Product entry per SKU, all of the same type, and keeps only the list from the
        // asynchronous callback, ignoring its BillingResult.
        final List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (final String sku : skus) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
        }
        final AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
            (r, l) -> details.set(l));
        return Await.value(details);
    }
}
