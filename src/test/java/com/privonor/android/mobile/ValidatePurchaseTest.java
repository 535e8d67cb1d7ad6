/*
 * Tests BillingClient.validateAsync against the state of the order behind each purchase. A
 * purchase whose order is paid validates. A purchase that only an order_paid event announced,
 * while its order is unpaid, fails with ITEM_NOT_OWNED. Tokens whose order the server does not
 * know, or that carry no order id at all, fail with code 6. The purchases are produced by helpers
 * from InventoryPurchasesTest and EventsModeTest on the server set up by the StandIn rule. The
 * validate helper blocks until the callback has answered.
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Validate a purchase against its order's status. */
@RunWith(RobolectricTestRunner.class)
public class ValidatePurchaseTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Waits for the callback through Answer.await and returns the Answer itself. Callers read the
     * billing result and the payload from it.
     */
    private static InventoryPurchasesTest.Answer<String> validate(final BillingClient client, final String token) {
        final InventoryPurchasesTest.Answer<String> answer = new InventoryPurchasesTest.Answer<>();
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(), answer::set);
        answer.await();
        return answer;
    }

    @Test
    public void purchaseOfPaidOrderIsValidUnpaidIsNot() throws Exception {
        final long paid = EventsModeTest.paidOrder(standIn, "health_potion", 1);
        // An order the user never paid, announced by an order_paid event all the same.
        final long unpaid = standIn.server.createPaymentToken(InventoryPurchasesTest.SUB, "xp_booster", 1, null)
                .optLong("order_id");
        // This event makes the client report the unpaid order as a purchase. Validation must
        // therefore decide by the order's state, not by the event.
        standIn.server.queueEvents(InventoryPurchasesTest.SUB, new JSONArray().put(new JSONObject()
                .put("notification_type", "order_paid")
                .put("order", new JSONObject().put("id", unpaid).put("invoice_id", 77))
                .put("items", new JSONArray().put(new JSONObject().put("sku", "xp_booster").put("quantity", 1)
                        .put("type", "virtual_good")))));
        final BillingClient client = EventsModeTest.client(new ArrayList<>());
        // The assertions below rely on the paid order coming first and the unpaid one second.
        final List<Purchase> purchases = InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP).payload;
        assertEquals(String.valueOf(paid), purchases.get(0).getOriginalOrderId());
        assertEquals(String.valueOf(unpaid), purchases.get(1).getOriginalOrderId());

        final InventoryPurchasesTest.Answer<String> valid = validate(client, purchases.get(0).getPurchaseToken());
        assertEquals(BillingClient.BillingResponseCode.OK, valid.result.get().getResponseCode());
        // On success, the payload returns the same purchase token that was validated.
        assertEquals(purchases.get(0).getPurchaseToken(), valid.payload);

        final InventoryPurchasesTest.Answer<String> invalid = validate(client, purchases.get(1).getPurchaseToken());
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, invalid.result.get().getResponseCode());
        // The debug message names the sku and the original order id of the rejected purchase.
        assertEquals("The specified purchase couldn't be validated (sku=xp_booster originalOrderId=" + unpaid + ")",
                invalid.result.get().getDebugMessage());
        // A failed validation delivers no payload.
        assertNull(invalid.payload);
        client.endConnection();
    }

    @Test
    public void tokensWithoutAKnownOrderFail() throws Exception {
        // Seeds one non-consumable item straight into the inventory, with no order behind it.
        standIn.server.seedInventory(InventoryPurchasesTest.SUB,
                new JSONArray().put(new JSONObject().put("sku", "crystal_sword").put("quantity", 1)
                        .put("type", "virtual_good").put("virtual_item_type", "non_consumable")));
        // This client uses JWT authentication for project 7 instead of the client from
        // EventsModeTest.
        final BillingClient client = InventoryPurchasesTest.connected(ConfigWithoutIntegration.Common.getDefault(),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(
                        ProjectId.parse(7).getRight(), InventoryPurchasesTest.jwt())));

        // A restored inventory purchase carries a random order id the store does not know (404).
        final Purchase restored = InventoryPurchasesTest.query(client, BillingClient.ProductType.INAPP).payload.get(0);
        final InventoryPurchasesTest.Answer<String> unknown = validate(client, restored.getPurchaseToken());
        // Both failures in this test report code 6. Only the debug message tells an unknown order
        // apart from a missing order id.
        assertEquals(6, unknown.result.get().getResponseCode());
        assertTrue(unknown.result.get().getDebugMessage().startsWith("Failed to validate a purchase"));

        // A hand-built token: standard Base64 of JSON that holds only a sku, so there is no order
        // id to read from it.
        final String noOrderId = Base64.getEncoder().encodeToString(
                "{\"sku\":\"crystal_sword\"}".getBytes(StandardCharsets.UTF_8));
        final InventoryPurchasesTest.Answer<String> missing = validate(client, noOrderId);
        assertEquals(6, missing.result.get().getResponseCode());
        assertTrue(missing.result.get().getDebugMessage().startsWith("Purchase doesn't have the original order ID"));
        assertNull(missing.payload);
        client.endConnection();
    }
}
