/*
 * Drives the purchase flow end to end against the StandIn rule's server: query products, launch
 * the flow on a host activity, pay the order on the server and return through the redirect. Each
 * test checks the purchases update and the payment event order. setUp connects an auto JWT client
 * whose payment listeners append to events and whose purchase updates go to updates. The PayFlow
 * helpers find the started payment activity and close it. Checks read the server's orders, the
 * purchases update and the "loaded" / "completed" / "cancelled" sequence.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.PayFlow.buy;
import static com.privonor.android.mobile.PayFlow.params;
import static com.privonor.android.mobile.PayFlow.products;
import static com.privonor.android.mobile.PayFlow.redirect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.privonor.android.payments.ui.ActivityPayStation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Buy a catalogue item, pay with a payment token, return from the payment page. */
@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private final PayFlow.Updates updates = new PayFlow.Updates();
    /**
     * Synchronized, so appends from the payment listeners and reads in assertions go through one
     * lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private BillingClient client;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        final ConfigWithoutIntegration.Payments payments = standIn.payments().withEventListeners(
            ConfigWithoutIntegration.Payments.EventListeners.getDefault()
                .withLoadedListener(() -> events.add("loaded"))
                .withCompletedListener(() -> events.add("completed"))
                .withCancelledListener(() -> events.add("cancelled")));
        // The client is closed in tearDown, so every test starts with a fresh connection and a new
        // random login.
        client = AuthenticationTest.connected(RuntimeEnvironment.getApplication(), autoJwtConfig(payments), updates);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        client.endConnection();
    }

    static Config autoJwtConfig(@NonNull final ConfigWithoutIntegration.Payments payments) {
        return new Config(
            ConfigWithoutIntegration.Common.getDefault(),
            Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                ProjectId.parse(1).getRight(), LoginUuid.parse(UUID.randomUUID().toString()).getRight(),
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, false)),
            payments,
            ConfigWithoutIntegration.Analytics.getDefault());
    }

    @Test
    public void buyCatalogueItem() throws Exception {
        final ProductDetails sword = products(client, "inapp", "crystal_sword").get(0);
        final JSONObject paid = buy(client, updates, host, standIn, params(sword, 1));

        final JSONObject order = standIn.server.listOrders().getJSONObject(0);
        assertEquals("crystal_sword", order.getString("sku"));
        assertTrue(order.getString("return_url").startsWith("app://xpayment.com.privonor.android.mobile?__xrn="));
        assertEquals(BillingClient.BillingResponseCode.OK, updates.result.get().getResponseCode());
        assertEquals(1, updates.purchases.size());
        final Purchase purchase = updates.purchases.get(0);
        assertEquals(Collections.singletonList("crystal_sword"), purchase.getProducts());
        assertEquals(1, purchase.getQuantity());
        assertEquals(paid.getString("invoice_id"), purchase.getOrderId());
        assertEquals(order.getString("order_id"), purchase.getOriginalOrderId());
        // The purchase token is Base64 of UTF-8 JSON holding the sku and the invoice id as "iid".
        final JSONObject token = new JSONObject(new String(Base64.decode(purchase.getPurchaseToken(), Base64.DEFAULT),
            StandardCharsets.UTF_8));
        assertEquals("crystal_sword", token.getString("sku"));
        assertEquals(paid.getLong("invoice_id"), token.getLong("iid"));
        // The signature is a name-based UUID of "invoice_id:order_id"; with invoice 5 and order 7
        // the input would be "5:7".
        assertEquals(UUID.nameUUIDFromBytes((paid.getLong("invoice_id") + ":" + order.getLong("order_id"))
            .getBytes(StandardCharsets.UTF_8)).toString(), purchase.getSignature());
        assertEquals(Arrays.asList("loaded", "completed"), events);
    }

    @Test
    public void bundleBecomesOnePurchasePerItem() throws Exception {
        final ProductDetails pack = products(client, "bundle", "starter_pack").get(0);
        buy(client, updates, host, standIn, params(pack, 2));
        assertEquals(2, standIn.server.listOrders().getJSONObject(0).getInt("quantity"));
        assertEquals(BillingClient.BillingResponseCode.OK, updates.result.get().getResponseCode());
        assertEquals(2, updates.purchases.size());
        assertEquals(Collections.singletonList("crystal_sword"), updates.purchases.get(0).getProducts());
        assertEquals(2, updates.purchases.get(0).getQuantity());
        assertEquals(Collections.singletonList("health_potion"), updates.purchases.get(1).getProducts());
        assertEquals(6, updates.purchases.get(1).getQuantity());
    }

    @Test
    public void backingOutOfAnUnpaidOrderCancels() throws Exception {
        final ProductDetails sword = products(client, "inapp", "crystal_sword").get(0);
        client.launchBillingFlow(host, params(sword, 1));
        final PayFlow flow = new PayFlow(host);
        // Closing with no result intent is backing out before payment, which yields USER_CANCELED
        // and no purchases.
        flow.close(null);
        final BillingResult result = Await.value(updates.result);
        final long orderId = standIn.server.listOrders().getJSONObject(0).getLong("order_id");
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.getResponseCode());
        assertTrue(result.getDebugMessage(), result.getDebugMessage()
            .contains("Payment flow has been canceled (order_id=" + orderId + " sku=crystal_sword)"));
        assertNull(updates.purchases);
        assertTrue(flow.proxy.get().isFinishing());
        assertEquals(Arrays.asList("loaded", "cancelled"), events);
    }

    @Test
    public void launchMistakesAnswerAtOnce() {
        final List<ProductDetails> two = products(client, "inapp", "crystal_sword", "health_potion");
        final ProductDetails crystals = products(client, "virtual_currency", "crystals").get(0);
        assertEquals("ProductDetailsParams list cannot be empty", assertThrows(IllegalArgumentException.class,
            () -> BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.emptyList()).build()).getMessage());
        // The builder throws on an empty list, so the list is passed straight to the constructor
        // to reach the client's own EMPTY_SKU_LIST check.
        final BillingFlowParams empty = new BillingFlowParams(false, null, null, Collections.emptyList(), null, null, null,
            null, null, null, null);
        assertSame(BillingResultHelper.EMPTY_SKU_LIST, client.launchBillingFlow(host, empty));
        final List<BillingFlowParams.ProductDetailsParams> both = new ArrayList<>();
        for (final ProductDetails product : two) {
            both.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());
        }
        assertSame(BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED, client.launchBillingFlow(host,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(both).build()));
        assertSame(BillingResultHelper.VIRTUAL_CURRENCY_NOT_PURCHASABLE, client.launchBillingFlow(host, params(crystals, 1)));

        final BillingFlowCanceller canceller = new BillingFlowCanceller();
        // A canceller cancelled before launch makes both the product flow and the token flow
        // answer USER_CANCELED.
        canceller.cancel();
        final BillingResult cancelled = client.launchBillingFlow(host, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(both.subList(0, 1)).setCanceller(canceller).build());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, cancelled.getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, client.launchBillingFlow(host,
            BillingFlowTokenParams.newBuilder().setPaymentToken("t").setCanceller(canceller).build()).getResponseCode());
        final BillingResult noToken = client.launchBillingFlow(host, "", null);
        assertEquals(BillingClient.BillingResponseCode.ERROR, noToken.getResponseCode());
        assertTrue(noToken.getDebugMessage().contains("Failed to launch a token based billing flow (token=)"));

        // After endConnection both launch forms return the shared SERVICE_DISCONNECTED result.
        // Idling the looper then shows no update, no started activity and no order.
        client.endConnection();
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, client.launchBillingFlow(host, params(two.get(0), 1)));
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, client.launchBillingFlow(host, "token", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updates.result.get());
        assertNull(shadowOf(host).peekNextStartedActivity());
        assertEquals(0, standIn.server.listOrders().length());
    }

    @Test
    public void backoffWithoutMaxIntervalKeepsGrowing() {
        final AsyncRetryScheduler.IRetryAttempt second = AsyncRetryScheduler.RetryPolicy
            .fromProfile(RetryProfile.forBackoff(500L, null, null, 3)).tryAgain().get().tryAgain().get();
        assertEquals(0.5f * (float) Math.E, second.getTimeoutInSecs(), 0.001f);
    }

    @Test
    public void payWithTokenMadeElsewhere() throws Exception {
        final JSONObject made = standIn.server.createPaymentToken("backend-user", "crystal_sword", 1, null);
        assertEquals(BillingClient.BillingResponseCode.OK,
            client.launchBillingFlow(host, made.getString("token"), "payload").getResponseCode());
        final PayFlow flow = new PayFlow(host);
        assertEquals(made.getString("token"), flow.payStationIntent.getStringExtra(ActivityPayStation.EXTRA_ACCESS_TOKEN));
        final JSONObject paid = standIn.server.payOrder(made.getLong("order_id"));
        // The redirect URL of a token created this way has no __xrn nonce.
        assertFalse(paid.getString("redirect_url").contains("__xrn"));
        // An opaque redirect carries no invoice_id and is forwarded as it is.
        assertEquals("privonor:paid", redirect(host, "privonor:paid").getDataString());
        flow.close(redirect(host, paid.getString("redirect_url")));
        Await.until(() -> events.contains("completed"));
        // Completing a token flow fires "completed" but sends no purchases update.
        assertNull(updates.result.get());
        assertEquals(Arrays.asList("loaded", "completed"), events);
    }

    @Test
    public void tokenFlowBackedOutCancels() throws Exception {
        final String token = standIn.server.createPaymentToken("backend-user", "crystal_sword", 1, null).getString("token");
        client.launchBillingFlow(host, BillingFlowTokenParams.newBuilder().setPaymentToken(token).build());
        new PayFlow(host).close(null);
        final BillingResult result = Await.value(updates.result);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.getResponseCode());
        assertTrue(result.getDebugMessage(),
            result.getDebugMessage().contains("Payment flow using token has been cancelled (token=" + token + ")"));
        assertEquals(Arrays.asList("loaded", "cancelled"), events);
    }

    @Test
    public void redirectIsForwardedOncePerInvoiceOfAnActiveFlow() throws Exception {
        final ProductDetails sword = products(client, "inapp", "crystal_sword").get(0);
        client.launchBillingFlow(host, params(sword, 1));
        final PayFlow flow = new PayFlow(host);
        final JSONObject order = standIn.server.listOrders().getJSONObject(0);
        final String returnUrl = order.getString("return_url");

        assertNull(redirect(host, null));
        // An unknown __xrn is not forwarded: the redirect activity moves its task to the back and
        // starts nothing.
        final PaymentRedirectActivity stray = Robolectric.buildActivity(PaymentRedirectActivity.class, new Intent(
            Intent.ACTION_VIEW, Uri.parse("app://xpayment.com.privonor.android.mobile?__xrn=unknown&invoice_id=2"))).create().get();
        assertTrue(shadowOf(stray).isTaskMovedToBack());
        assertNull(shadowOf(host).getNextStartedActivity());

        final String url = standIn.server.payOrder(order.getLong("order_id")).getString("redirect_url");
        assertTrue(url.startsWith(returnUrl));
        final Intent forwarded = redirect(host, url);
        assertNotNull(forwarded);
        assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
        assertEquals(ActivityPayStation.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(url, forwarded.getDataString());
        // The forwarded intent keeps the URL and reuses the existing payment activity through
        // CLEAR_TOP and SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, forwarded.getFlags());
        // The same URL a second time gives null, since that invoice was already forwarded.
        assertNull(redirect(host, url));

        flow.close(forwarded);
        assertEquals(BillingClient.BillingResponseCode.OK, Await.value(updates.result).getResponseCode());
        // The nonce stays registered after the flow, so a later redirect of a new invoice is still forwarded.
        assertNotNull(redirect(host, returnUrl + "&invoice_id=" + (Long.MAX_VALUE - System.nanoTime())));
    }
}
