/*
 * Tests inventory mode, where queries restore item purchases from the user's inventory rows and
 * currency purchases from balances, and consume lowers the owned quantity. It also holds shared
 * helpers used by EventsModeTest. jwt builds the user's token, connected builds a connected
 * client, and Answer with query and consume turns callbacks into blocking calls. Each test first
 * seeds the StandIn server for SUB, then connects with client(collapse), whose flag chooses
 * whether multi-unit items come back as one purchase or one purchase per unit. Queries and
 * consumes return code 6 on failure with a null payload.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Restore purchases and balances, consume (inventory mode). */
@RunWith(RobolectricTestRunner.class)
public class InventoryPurchasesTest {
    /**
     * The JWT subject, and the user whose inventory, balances and events the server is seeded
     * with.
     */
    static final String SUB = "user-42";
    @Rule
    public final StandIn standIn = new StandIn();

    /** A JWT whose payload names {@link #SUB}; the SDK and the stand-in read it without a signature check. */
    static JWT jwt() {
        // URL-safe base64 without padding, as JWT segments use. The token is only header and
        // payload joined by a dot, with no signature segment.
        final Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return JWT.parse(enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(("{\"sub\":\"" + SUB + "\"}").getBytes(StandardCharsets.UTF_8))).getRight();
    }

    static BillingClient connected(final ConfigWithoutIntegration.Common common, final Config.Integration integration) {
        return connected(common, integration, (r, p) -> {});
    }

    static BillingClient connected(final ConfigWithoutIntegration.Common common, final Config.Integration integration,
                                   final PurchasesUpdatedListener listener) {
        // Adds default payments and analytics sections to form a full Config, then connects it
        // through AuthenticationTest.connected.
        return AuthenticationTest.connected(RuntimeEnvironment.getApplication(), new Config(common, integration,
                ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault()), listener);
    }

    private static BillingClient client(final boolean collapse) {
        // collapse sets withCollapseRestoredMultiUnitPurchases. True turns three one-unit potions
        // into one x3 purchase.
        return connected(ConfigWithoutIntegration.Common.getDefault().withCollapseRestoredMultiUnitPurchases(collapse),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(
                        ProjectId.parse(7).getRight(), jwt())));
    }

    /** Answers of an asynchronous call: the result and its payload. */
    static final class Answer<T> {
        /**
         * The result sits in an AtomicReference so await can see it from another thread. set
         * writes payload first, so once a result is visible the payload written before it is
         * visible too.
         */
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        T payload;

        void set(final BillingResult r, final T p) {
            payload = p;
            result.set(r);
        }

        BillingResult await() {
            return Await.value(result);
        }
    }

    /**
     * Blocks until the callback arrives, so callers can read both fields directly.
     */
    static Answer<List<Purchase>> query(final BillingClient client, final String type) {
        final Answer<List<Purchase>> answer = new Answer<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), answer::set);
        answer.await();
        return answer;
    }

    static Answer<String> consume(final BillingClient client, final String token) {
        final Answer<String> answer = new Answer<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), answer::set);
        answer.await();
        return answer;
    }

    /**
     * One inventory row as the server takes it: sku, type, virtual item type and quantity.
     */
    private static JSONObject row(final String sku, final String type, final String itemType, final long qty)
            throws Exception {
        return new JSONObject().put("sku", sku).put("type", type).put("virtual_item_type", itemType).put("quantity", qty);
    }

    private static List<String> skuAndQty(final List<Purchase> purchases) {
        return purchases.stream().map(p -> p.getProducts().get(0) + "x" + p.getQuantity()).collect(Collectors.toList());
    }

    private void seed() throws Exception {
        // Covers each case the tests check: multi-unit under 100, a single non-consumable, a
        // subscription, a currency row, and 150 units.
        standIn.server.seedInventory(SUB, new JSONArray()
                .put(row("health_potion", "virtual_good", "consumable", 3))
                .put(row("crystal_sword", "virtual_good", "non_consumable", 1))
                .put(row("season_pass", "virtual_good", "non_renewing_subscription", 1))
                .put(row("crystals", "virtual_currency", "consumable", 40))
                .put(row("xp_booster", "virtual_good", "consumable", 150)));
        // Balances: crystals with 500, and gems with 0, which is expected to be left out of
        // results.
        standIn.server.seedBalance(SUB, new JSONArray()
                .put(new JSONObject().put("sku", "crystals").put("amount", 500))
                .put(new JSONObject().put("sku", "gems").put("amount", 0)));
    }

    @Test
    public void restoresItemsAndBalances() throws Exception {
        seed();
        final BillingClient client = client(false);

        final Answer<List<Purchase>> items = query(client, BillingClient.ProductType.INAPP);
        assertEquals(BillingClient.BillingResponseCode.OK, items.result.get().getResponseCode());
        // Below 100 units one purchase per unit, from 100 on one purchase; subscriptions and currency rows left out.
        assertEquals(List.of("health_potionx1", "health_potionx1", "health_potionx1", "crystal_swordx1", "xp_boosterx150"),
                skuAndQty(items.payload));
        // All five restored purchases carry distinct tokens.
        final Set<String> tokens = items.payload.stream().map(Purchase::getPurchaseToken).collect(Collectors.toSet());
        assertEquals(5, tokens.size());
        // The intersection with a second query's tokens must be empty, so every query issues fresh
        // tokens.
        final Set<String> again = new HashSet<>(tokens);
        again.retainAll(query(client, BillingClient.ProductType.INAPP).payload.stream()
                .map(Purchase::getPurchaseToken).collect(Collectors.toSet()));
        assertEquals(Set.of(), again);

        final Answer<List<Purchase>> currency = query(client, BillingClient.ProductType.VIRTUAL_CURRENCY);
        assertEquals(BillingClient.BillingResponseCode.OK, currency.result.get().getResponseCode());
        // Only crystals come back. The gems balance of 0 yields no purchase.
        assertEquals(List.of("crystalsx500"), skuAndQty(currency.payload));
        client.endConnection();
    }

    @Test
    public void restoresItemsAndBalancesAtOnce() throws Exception {
        seed();
        final BillingClient client = client(false);
        final Answer<List<Purchase>> items = new Answer<>();
        final Answer<List<Purchase>> currency = new Answer<>();
        // Both queries are issued before either is awaited, so they run concurrently on one
        // client.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                items::set);
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.VIRTUAL_CURRENCY).build(), currency::set);
        items.await();
        currency.await();
        assertEquals(List.of("health_potionx1", "health_potionx1", "health_potionx1", "crystal_swordx1", "xp_boosterx150"),
                skuAndQty(items.payload));
        assertEquals(List.of("crystalsx500"), skuAndQty(currency.payload));
        client.endConnection();
    }

    @Test
    public void collapsesMultiUnitItemsWhenConfigured() throws Exception {
        seed();
        final BillingClient client = client(true);
        // With collapsing on, the three potion units become one x3 purchase. The 150-unit booster
        // and the sword are unchanged.
        assertEquals(List.of("health_potionx3", "crystal_swordx1", "xp_boosterx150"),
                skuAndQty(query(client, BillingClient.ProductType.INAPP).payload));
        // A query builder without a product type is rejected at build time.
        assertEquals("Product type must be set!",
                assertThrows(IllegalArgumentException.class, () -> QueryPurchasesParams.newBuilder().build()).getMessage());
        client.endConnection();
    }

    @Test
    public void consumeLowersTheOwnedQuantity() throws Exception {
        seed();
        final BillingClient client = client(false);
        // Index 0 is the first of the three one-unit potion purchases.
        final Purchase potion = query(client, BillingClient.ProductType.INAPP).payload.get(0);
        assertEquals("health_potion", potion.getProducts().get(0));

        final Answer<String> consumed = consume(client, potion.getPurchaseToken());
        assertEquals(BillingClient.BillingResponseCode.OK, consumed.result.get().getResponseCode());
        assertEquals(potion.getPurchaseToken(), consumed.payload);
        // Consuming one unit leaves two of the three potions. The other purchases are untouched.
        assertEquals(List.of("health_potionx1", "health_potionx1", "crystal_swordx1", "xp_boosterx150"),
                skuAndQty(query(client, BillingClient.ProductType.INAPP).payload));
        client.endConnection();
    }

    @Test
    public void queryAndConsumeErrors() throws Exception {
        seed();
        // Not connected yet: the wrong-state result; a token the store rejects (no user, 401): its error.
        final BillingClient idle = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> {})
                .setConfig(BillingClientLifecycleTest.config()).build();
        // This client was never connected, so the query fails with code 6.
        assertEquals(6, query(idle, BillingClient.ProductType.INAPP).result.get().getResponseCode());
        // Connected, but with the lifecycle test's integration, whose token the server rejects.
        final BillingClient anonymous = connected(ConfigWithoutIntegration.Common.getDefault(),
                BillingClientLifecycleTest.config().getIntegration());
        final Answer<List<Purchase>> rejected = query(anonymous, BillingClient.ProductType.INAPP);
        assertEquals(6, rejected.result.get().getResponseCode());
        assertNull(rejected.payload);
        anonymous.endConnection();
        idle.endConnection();

        final BillingClient client = client(false);
        // An empty token fails with code 6 and the message asserted below.
        final Answer<String> empty = consume(client, "");
        assertEquals(6, empty.result.get().getResponseCode());
        assertEquals("A valid purchase token is required for consumption", empty.result.get().getDebugMessage());
        assertNull(empty.payload);

        // The stand-in no longer owns the item (404), or owns fewer units than the purchase carries (422).
        final Purchase sword = query(client, BillingClient.ProductType.INAPP).payload.get(3);
        // Index 3 is the sword, after the three one-unit potions.
        assertEquals("crystal_sword", sword.getProducts().get(0));
        assertEquals(BillingClient.BillingResponseCode.OK, consume(client, sword.getPurchaseToken()).result.get().getResponseCode());
        // The sword's unit was already consumed, so a second consume fails.
        final Answer<String> gone = consume(client, sword.getPurchaseToken());
        assertEquals(6, gone.result.get().getResponseCode());
        assertNull(gone.payload);

        // With the sword gone, index 3 is now the 150-unit booster.
        final Purchase booster = query(client, BillingClient.ProductType.INAPP).payload.get(3);
        assertEquals("xp_boosterx150", skuAndQty(List.of(booster)).get(0));
        // The booster row is reseeded at 10 units, fewer than the 150 the purchase carries, so
        // consuming it fails.
        standIn.server.seedInventory(SUB, new JSONArray().put(row("xp_booster", "virtual_good", "consumable", 10)));
        assertEquals(6, consume(client, booster.getPurchaseToken()).result.get().getResponseCode());
        client.endConnection();
    }
}
