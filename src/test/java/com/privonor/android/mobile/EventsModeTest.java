/*
 * Exercises events mode, where purchases are restored from the server's event feed and consuming a
 * purchase marks its event processed. Each test connects a client through the
 * InventoryPurchasesTest helpers. The client's event listener records every event offered to the
 * app in the shared offered list, and it consumes events whose JSON carries consume true. Tests
 * queue paid orders or raw events on the StandIn server and drive query and consume through the
 * blocking Answer helpers. They then read the server's pending event ids over HTTP, outside the
 * SDK, to see which events the client processed.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Events mode: restore and consume through the event feed, custom events to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class EventsModeTest {
    /**
     * A JUnit rule, so the StandIn is set up around each test method and its server is reachable
     * through standIn.server.
     */
    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * The event listener may append to this list while the test thread reads it in Await.until and
     * in assertions, so a copy-on-write list lets both sides proceed without locking.
     */
    private final List<PrivonorEvent> offered = new CopyOnWriteArrayList<>();

    /**
     * This default variant leaves free purchase handling off and ignores purchase updates. It is
     * package-private so other tests can reuse it.
     */
    static BillingClient client(final List<PrivonorEvent> offered) {
        return client(offered, false, (r, p) -> {});
    }

    /** A connected events-mode client polling every 100 ms; the app listener consumes events carrying "consume". */
    private static BillingClient client(final List<PrivonorEvent> offered, final boolean freePurchases,
                                        final PurchasesUpdatedListener updates) {
        // Connects as project 7 with the JWT whose subject is InventoryPurchasesTest.SUB, the same
        // user the server's orders and events are queued for.
        return InventoryPurchasesTest.connected(ConfigWithoutIntegration.Common.getDefault(),
                new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forJWT(
                        ProjectId.parse(7).getRight(), InventoryPurchasesTest.jwt()))
                        .withEvents(Config.Integration.Privonor.Events.newBuilder()
                                .withEventListener(event -> {
                                    // Every offered event is recorded before the decision, so
                                    // tests can check both what reached the app and what it chose
                                    // to consume.
                                    offered.add(event);
                                    // optBoolean yields false when the key is absent, so events
                                    // without "consume" stay unprocessed.
                                    // customEventsReachTheAppListener relies on this.
                                    return event.getJson().optBoolean("consume");
                                })
                                .withDefaultQueryPeriodMillis(100L)
                                .withExternalFreePurchaseHandlingEnabled(freePurchases)
                                .build()), updates);
    }

    /** Creates an order the way a backend would and pays it (which queues its payment event); returns the order id. */
    static long paidOrder(final StandIn standIn, final String sku, final long quantity) {
        // optLong gives 0 if the response lacks order_id.
        final long orderId = standIn.server.createPaymentToken(InventoryPurchasesTest.SUB, sku, quantity, null)
                .optLong("order_id");
        // Creating the token alone is not enough, because paying the order is what queues the
        // payment event the client later restores.
        standIn.server.payOrder(orderId);
        return orderId;
    }

    /** Ids of the user's events the stand-in still lists as unprocessed. */
    private List<Integer> pendingEventIds() throws Exception {
        // Uses the same bearer token as the client, so the server lists the same user's events the
        // SDK sees.
        final Request request = new Request.Builder()
                .url("http://" + standIn.server.getAddress() + "/events?project_id=7")
                .header("Authorization", "Bearer " + InventoryPurchasesTest.jwt().getToken())
                .build();
        // try-with-resources closes the response so the connection is released even when parsing
        // throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // getJSONArray throws if the body has no "events" array, which fails the test rather
            // than reading as an empty feed.
            final JSONArray events = new JSONObject(response.body().string()).getJSONArray("events");
            final List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                ids.add(events.getJSONObject(i).getInt("id"));
            }
            return ids;
        }
    }

    /**
     * Only the first product of each purchase is used, formatted as sku, "x", quantity. For
     * example, health_potion with quantity 2 becomes "health_potionx2". Stream order is kept, so
     * list equality also checks ordering.
     */
    private static List<String> skuAndQty(final List<Purchase> purchases) {
        return purchases.stream().map(p -> p.getProducts().get(0) + "x" + p.getQuantity()).collect(Collectors.toList());
    }

    @Test
    public void paidOrderIsRestoredAndConsumed() throws Exception {
        // The order is paid before the client exists, so the very first query already finds its
        // event.
        final long orderId = paidOrder(standIn, "health_potion", 2);
        final BillingClient client = client(offered);

        final InventoryPurchasesTest.Answer<List<Purchase>> restored =
                InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP);
        assertEquals(BillingClient.BillingResponseCode.OK, restored.result.get().getResponseCode());
        assertEquals(List.of("health_potionx2"), skuAndQty(restored.payload));
        final Purchase purchase = restored.payload.get(0);
        assertEquals(String.valueOf(orderId), purchase.getOriginalOrderId());
        // Restoring alone leaves the payment event unprocessed on the server.
        assertEquals(1, pendingEventIds().size());

        final InventoryPurchasesTest.Answer<String> consumed = InventoryPurchasesTest.consume(client, purchase.getPurchaseToken());
        assertEquals(BillingClient.BillingResponseCode.OK, consumed.result.get().getResponseCode());
        assertEquals(purchase.getPurchaseToken(), consumed.payload);
        // Consuming marks the event processed, so it drops from the pending list and no later
        // query restores it.
        assertEquals(List.of(), pendingEventIds());
        assertEquals(List.of(), InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP).payload);

        // Consuming it again finds no event.
        final InventoryPurchasesTest.Answer<String> again = InventoryPurchasesTest.consume(client, purchase.getPurchaseToken());
        // With the event already processed, the second consume gets code 6 and no token back.
        assertEquals(6, again.result.get().getResponseCode());
        assertNull(again.payload);
        // The payment event was claimed by the purchase manager, never offered to the app.
        assertEquals(List.of(), offered);
        // A refused events query is an error, not an empty feed.
        standIn.refuseRequests = true;
        // refuseRequests is set just before this query, so its code 6 and null payload show a
        // failure, distinct from the empty list returned above.
        final InventoryPurchasesTest.Answer<List<Purchase>> refused = InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP);
        assertEquals(6, refused.result.get().getResponseCode());
        assertNull(refused.payload);
        // Ending the connection stops the client before the rule tears the server down.
        client.endConnection();
    }

    @Test
    public void bundleEventIsProcessedOnceEverySkuIsConsumedAcrossClients() throws Exception {
        // The starter_pack order is restored as one purchase per bundle content: crystal_sword x1
        // then health_potion x3, as asserted below.
        paidOrder(standIn, "starter_pack", 1);
        final BillingClient first = client(offered);
        final List<Purchase> purchases = InventoryPurchasesTest.query(first, BillingClient.ProductType.INAPP).payload;
        assertEquals(List.of("crystal_swordx1", "health_potionx3"), skuAndQty(purchases));

        assertEquals(BillingClient.BillingResponseCode.OK,
                InventoryPurchasesTest.consume(first, purchases.get(0).getPurchaseToken()).result.get().getResponseCode());
        // One SKU of the bundle is still unconsumed, so its single event stays pending.
        assertEquals(1, pendingEventIds().size());
        assertEquals(List.of("health_potionx3"),
                skuAndQty(InventoryPurchasesTest.query(first, BillingClient.ProductType.INAPP).payload));
        first.endConnection();

        // The tally of consumed SKUs survives into a new client.
        final BillingClient second = client(offered);
        final List<Purchase> rest = InventoryPurchasesTest.query(second, BillingClient.ProductType.INAPP).payload;
        // The second client restores only the potion, so the record of the consumed sword outlived
        // the first client.
        assertEquals(List.of("health_potionx3"), skuAndQty(rest));
        assertEquals(BillingClient.BillingResponseCode.OK,
                InventoryPurchasesTest.consume(second, rest.get(0).getPurchaseToken()).result.get().getResponseCode());
        // With both SKUs consumed, the bundle's one event is finally processed.
        assertEquals(List.of(), pendingEventIds());
        second.endConnection();
    }

    @Test
    public void customEventsReachTheAppListener() throws Exception {
        // The returned ids come back in queue order, so ids.getInt(1) is the event carrying
        // consume false.
        final JSONArray ids = standIn.server.queueEvents(InventoryPurchasesTest.SUB, new JSONArray()
                .put(new JSONObject().put("notification_type", "reward").put("consume", true))
                .put(new JSONObject().put("notification_type", "reward").put("consume", false)));
        final BillingClient client = client(offered);
        // Polling starts with the token, which the first account call obtains.
        InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP);
        // Both custom events must be offered to the app before checking which were processed.
        Await.until(() -> offered.size() == 2);
        assertTrue(offered.stream().allMatch(event -> event instanceof PrivonorEvent.Custom));
        // The listener returned true for the first event and false for the second, so only the
        // second may remain pending.
        Await.until(() -> {
            try {
                return pendingEventIds().equals(List.of(ids.getInt(1)));
            } catch (final Exception e) {
                // The lambda cannot throw checked exceptions, so failures are rethrown as
                // AssertionError to fail the wait.
                throw new AssertionError(e);
            }
        });
        client.endConnection();
    }

    @Test
    public void freePurchaseReachesTheAppAndMangledPaymentIsConsumed() throws Exception {
        // Two payment events are queued. The first has a transaction and order 9001 with one
        // health_potion line item. The second has an empty purchase object and no transaction.
        final JSONArray ids = standIn.server.queueEvents(InventoryPurchasesTest.SUB, new JSONArray()
                .put(new JSONObject().put("notification_type", "payment").put("transaction", new JSONObject())
                        .put("purchase", new JSONObject().put("order", new JSONObject().put("id", 9001).put("lineitems",
                                new JSONArray().put(new JSONObject().put("sku", "health_potion").put("quantity", 1))))))
                .put(new JSONObject().put("notification_type", "payment").put("purchase", new JSONObject())));
        // The Answer doubles as the PurchasesUpdatedListener through updated::set, so the free
        // purchase can be awaited like a query result.
        final InventoryPurchasesTest.Answer<List<Purchase>> updated = new InventoryPurchasesTest.Answer<>();
        // Free purchase handling is on, so the payment event with an order is delivered as a
        // purchase update instead of waiting in the feed.
        final BillingClient client = client(offered, true, updated::set);
        // This first account call obtains the token that event polling needs.
        InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP);

        assertEquals(BillingClient.BillingResponseCode.OK, updated.await().getResponseCode());
        assertEquals(List.of("health_potionx1"), skuAndQty(updated.payload));
        final Purchase free = updated.payload.get(0);
        // The free purchase has no order id of its own, but it keeps 9001 from the event as its
        // original order id.
        assertNull(free.getOrderId());
        assertEquals("9001", free.getOriginalOrderId());
        // The malformed second event gets processed without reaching the app, while the first
        // stays pending until its purchase is consumed.
        Await.until(() -> {
            try {
                return pendingEventIds().equals(List.of(ids.getInt(0)));
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(BillingClient.BillingResponseCode.OK,
                InventoryPurchasesTest.consume(client, free.getPurchaseToken()).result.get().getResponseCode());
        assertEquals(List.of(), pendingEventIds());
        // Neither payment event was offered to the app listener, including the malformed one.
        assertEquals(List.of(), offered);
        client.endConnection();
    }
}
