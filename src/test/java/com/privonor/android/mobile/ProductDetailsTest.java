/*
 * Checks BillingClient.queryProductDetailsAsync against the catalogue served through the StandIn
 * rule. It covers prices in micros, discounts, bundles, the order of answers, duplicates, and
 * unknown or mistyped items with skipping on and off. It also checks that an empty product list is
 * rejected, that an unconnected client gets an error, and that the Play-style calls answer
 * FEATURE_NOT_SUPPORTED. query wraps the callback's result and list in an Answer, and Await.value
 * waits for it. Connected clients come from AuthenticationTest.connected and are closed with
 * endConnection.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Query the product catalogue; the Play-style calls that answer NOT_SUPPORTED. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * As a JUnit rule, StandIn is set up before and torn down after each test.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** The outcome of one product details query. */
    static final class Answer {
        /**
         * products is null when the query fails, so ids may only be called on an answer that has a
         * list.
         */
        final BillingResult result;
        final List<ProductDetails> products;

        Answer(final BillingResult result, final List<ProductDetails> products) {
            this.result = result;
            this.products = products;
        }

        List<String> ids() {
            final List<String> ids = new ArrayList<>();
            for (final ProductDetails details : products) {
                ids.add(details.getProductId());
            }
            return ids;
        }
    }

    /**
     * Like PayFlow.products, but keeps the BillingResult too, so tests can check failures and
     * debug messages.
     */
    static Answer query(final BillingClient client, final String type, final String... skus) {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (final String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
        }
        final AtomicReference<Answer> answer = new AtomicReference<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (r, p) -> answer.set(new Answer(r, p)));
        return Await.value(answer);
    }

    /**
     * Connects with auto-JWT authentication, using a random UUID as the device ID.
     */
    private BillingClient autoJwtClient() {
        return AuthenticationTest.connected(context, Config.Integration.Privonor.Authentication.forAutoJWT(
                AuthenticationTest.PROJECT, AuthenticationTest.LOGIN,
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, false));
    }

    @Test
    public void queryTwoCatalogueItemsAfterAutoJwt() {
        final BillingClient client = autoJwtClient();
        assertEquals(BillingClient.BillingResponseCode.OK, AuthenticationTest.token(client).code());
        final Answer answer = query(client, BillingClient.ProductType.INAPP, "crystal_sword", "health_potion");
        assertEquals(BillingClient.BillingResponseCode.OK, answer.result.getResponseCode());
        // The answer keeps the requested order.
        assertEquals(Arrays.asList("crystal_sword", "health_potion"), answer.ids());
        assertEquals("Crystal Sword", answer.products.get(0).getName());
        assertEquals("$4.99", answer.products.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
        // Micros are the price times 1,000,000: $4.99 becomes 4,990,000.
        assertEquals(4_990_000L, answer.products.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        assertEquals("USD", answer.products.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        assertEquals("Health Potion", answer.products.get(1).getName());
        assertEquals("$0.99", answer.products.get(1).getOneTimePurchaseOfferDetails().getFormattedPrice());
        // A discounted item offers its current price, with the undiscounted one as the full price.
        final ProductDetails.OneTimePurchaseOfferDetails discounted =
                query(client, BillingClient.ProductType.INAPP, "xp_booster").products.get(0).getOneTimePurchaseOfferDetails();
        assertEquals("$1.49", discounted.getFormattedPrice());
        assertEquals(1_490_000L, discounted.getPriceAmountMicros());
        // The full price, 1,990,000 micros or $1.99, is the undiscounted price, above the current
        // 1,490,000.
        assertEquals(1_990_000L, discounted.getFullPriceAmountMicros());

        final Answer unknown = query(client, BillingClient.ProductType.INAPP, "no_such_item");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, unknown.result.getResponseCode());
        assertTrue(unknown.result.getDebugMessage().contains("No requested products could be fetched [no_such_item]"));
        // A failed query gives no list at all (null), not an empty one.
        assertNull(unknown.products);
        client.endConnection();
    }

    @Test
    public void requestOrderBundlesAndUnavailableItems() {
        final BillingClient client = autoJwtClient();
        final Answer mixed = query(client, BillingClient.ProductType.INAPP,
                "health_potion", "no_such_item", "crystal_sword", "health_potion");
        assertEquals(BillingClient.BillingResponseCode.OK, mixed.result.getResponseCode());
        // Four SKUs are asked for and three are returned: the unknown one is dropped, the
        // duplicate health_potion is kept, and the request order is kept.
        assertEquals(Arrays.asList("health_potion", "crystal_sword", "health_potion"), mixed.ids());

        final Answer bundle = query(client, "bundle", "starter_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, bundle.result.getResponseCode());
        final ProductDetails.BundleDetails details = bundle.products.get(0).getBundleDetails();
        assertEquals(ProductDetails.BundleDetails.Type.STANDARD, details.getBundleType());
        assertEquals(2, details.getContents().size());
        assertEquals("crystal_sword", details.getContents().get(0).getSku());
        assertEquals(3, details.getContent("health_potion").getQuantity());
        // This agrees with one crystal_sword at $4.99 plus three health_potion at $0.99: 4.99 +
        // 2.97 = 7.96.
        assertEquals("$7.96", details.getTotalContentPrice().getFormattedPrice());

        // A known item asked for under another type is skipped like an unknown one.
        final Answer wrongType = query(client, "bundle", "crystal_sword", "no_such_item");
        // Both items are skipped, which leaves nothing to return, so the whole query answers
        // ITEM_UNAVAILABLE.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, wrongType.result.getResponseCode());
        client.endConnection();

        // Without skipping, one unknown item fails the whole query.
        final BillingClient strict = AuthenticationTest.connected(context, AuthenticationTest.config(
                Config.Integration.Privonor.Authentication.forJWT(AuthenticationTest.PROJECT,
                        JWT.parse("header.payload").getRight()))
                .withCommon(c -> c.withSkipNonExistentProductsOnQuery(false)));
        final Answer failed = query(strict, BillingClient.ProductType.INAPP, "crystal_sword", "no_such_item");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, failed.result.getResponseCode());
        assertTrue(failed.result.getDebugMessage().contains("Requested product (sku=no_such_item) not available"));
        assertNull(failed.products);
        strict.endConnection();
    }

    @Test
    public void builderAndStateMistakes() {
        // An empty list is rejected by build, before any query is made.
        assertEquals("Product list cannot be empty.", assertThrows(IllegalArgumentException.class,
                () -> QueryProductDetailsParams.newBuilder().setProductList(Collections.emptyList()).build()).getMessage());
        // This client is built but never connected, so the query answers code 6 with no list.
        final BillingClient client = BillingClient.newBuilder(context).setListener((r, p) -> {})
                .setConfig(BillingClientLifecycleTest.config()).build();
        final Answer early = query(client, BillingClient.ProductType.INAPP, "crystal_sword");
        assertEquals(6, early.result.getResponseCode());
        assertNull(early.products);
    }

    @Test
    public void playStyleCallsAreNotSupported() {
        // This client is not connected either, and these calls still answer FEATURE_NOT_SUPPORTED.
        final BillingClient client = BillingClient.newBuilder(context).setListener((r, p) -> {})
                .setConfig(BillingClientLifecycleTest.config()).build();
        final AtomicReference<BillingResult> ack = new AtomicReference<>();
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken("t").build(), ack::set);
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, Await.value(ack).getResponseCode());
        // Both callback arguments are packed into an Object[], so the result and the null second
        // value can be checked after Await.value returns.
        final AtomicReference<Object[]> config = new AtomicReference<>();
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                (r, c) -> config.set(new Object[] {r, c}));
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                ((BillingResult) Await.value(config)[0]).getResponseCode());
        assertNull(config.get()[1]);
        final AtomicReference<Object[]> history = new AtomicReference<>();
        client.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().build(),
                (r, p) -> history.set(new Object[] {r, p}));
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                ((BillingResult) Await.value(history)[0]).getResponseCode());
        assertNull(history.get()[1]);
    }
}
