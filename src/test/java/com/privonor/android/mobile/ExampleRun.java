/*
 * Runs one full host-app session against the StandIn and prints each step's response code and
 * debug message instead of asserting. The client uses auto-JWT authentication and takes its
 * payments section from the StandIn, with a PayFlow.Updates object as its purchases listener. The
 * session connects, fetches product details, buys through PayFlow, lists owned purchases, consumes
 * and then validates the bought token, and ends the connection. Each asynchronous callback stores
 * its result in an AtomicReference, and Await.value blocks until it arrives, which keeps the steps
 * strictly in order.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The example: a host app's session with the SDK, under Robolectric, against the stand-ins. Run it with
 * {@code mvn -q test -Dtest=ExampleRun}. The user's part at Pay Station is played by the stand-in's pay call and the
 * redirect (PayFlow).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void run() throws Exception {
        // Auto-JWT for project 1 with a fixed login UUID, generating device ids as random UUIDs.
        final Config config = new Config(
            ConfigWithoutIntegration.Common.getDefault(),
            Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                ProjectId.parse(1).getRight(),
                LoginUuid.parse("7f3c2a10-1b2c-4d5e-8f90-123456789abc").getRight(),
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID,
                false)),
            standIn.payments(),
            ConfigWithoutIntegration.Analytics.getDefault());
        final PayFlow.Updates updates = new PayFlow.Updates();
        final BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
            .setListener(updates).setConfig(config).build();

        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        // The connection must be established before any other client call, so its result is
        // awaited first.
        client.startConnection(setup::set);
        print("startConnection", Await.value(setup));

        final List<ProductDetails> products =
            PayFlow.products(client, BillingClient.ProductType.INAPP, "crystal_sword", "health_potion");
        for (final ProductDetails product : products) {
            System.out.println("  product " + product.getProductId() + " \"" + product.getName() + "\" "
                + product.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }

        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Buys two units of the second product returned, with PayFlow and the StandIn standing in
        // for the user's actions at Pay Station.
        PayFlow.buy(client, updates, host, standIn, PayFlow.params(products.get(1), 2));
        print("launchBillingFlow -> onPurchasesUpdated", updates.result.get());
        // The first purchase delivered to the listener is the one consumed and validated below.
        final Purchase bought = updates.purchases.get(0);
        System.out.println("  bought " + bought.getProducts() + " x" + bought.getQuantity()
            + " order " + bought.getOrderId());

        final AtomicReference<List<Purchase>> owned = new AtomicReference<>();
        // The callback prints and stores the list, and the loop below runs only once Await.value
        // returns it.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            .build(), (result, list) -> { print("queryPurchasesAsync", result); owned.set(list); });
        for (final Purchase purchase : Await.value(owned)) {
            System.out.println("  owns " + purchase.getProducts() + " x" + purchase.getQuantity());
        }

        final AtomicReference<BillingResult> consumed = new AtomicReference<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(bought.getPurchaseToken()).build(),
            (result, token) -> consumed.set(result));
        print("consumeAsync", Await.value(consumed));

        final AtomicReference<BillingResult> validated = new AtomicReference<>();
        // Validation uses the token of the purchase that was just consumed.
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(bought.getPurchaseToken()).build(),
            (result, token) -> validated.set(result));
        print("validateAsync", Await.value(validated));

        client.endConnection();
    }

    /**
     * Prints one line per step in the form "call: code message".
     */
    private static void print(final String call, final BillingResult result) {
        System.out.println(call + ": " + result.getResponseCode() + " " + result.getDebugMessage());
    }
}
