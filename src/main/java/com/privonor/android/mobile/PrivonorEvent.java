/*
 * Turns JSON notification objects into typed events and reports failures as Either values carrying
 * an Error. parse lower-cases notification_type and sends the object to the payment, refund or
 * order_paid parser; any other type becomes a Custom event. An order_paid object is first reshaped
 * in place into the payment layout by adding "purchase" and "transaction" keys. It is then parsed
 * by parseEventPayment, and a cleanup runnable removes those keys again. Payment.toPurchases
 * expands a parsed payment into one Purchase per non-bundle item, all sharing one signature
 * derived from the invoice id, or a SKU hash, and the order id.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all parsed events: an integer id plus the JSON object it came from, shared by reference
 * with whoever parsed it.
 */
public abstract class PrivonorEvent {

    private final int id;
    @NonNull private final JSONObject json;

    PrivonorEvent(int id, @NonNull JSONObject json) {
        this.id = id;
        this.json = json;
    }

    @NonNull
    static Either<Error, PrivonorEvent> parse(int eventId, @NonNull JSONObject json) {
        try {
            // Lower-casing with Locale.ROOT makes "PAYMENT" and "Payment" both match the "payment"
            // case, whatever the device locale.
            final String notificationType = json.getString("notification_type").toLowerCase(Locale.ROOT);
            Logger.debug(String.format(Locale.getDefault(), "Parsing event (id=%d type=%s): %s", eventId, notificationType, json));

            switch (notificationType) {
                case "payment":
                    // Both a mangled and a full payment count as a successful parse, and fold
                    // collapses them into one PrivonorEvent.
                    return parseEventPayment(eventId, json).mapRight(either -> either.fold(a -> a, b -> b));
                case "refund":
                    // mapRight(a -> a) only widens Refund to PrivonorEvent so that every branch
                    // returns the same Either type.
                    return parseEventRefund(eventId, json).mapRight(a -> a);
                case "order_paid":
                    return parseEventOrderPaid(eventId, json).mapRight(a -> a);
                default:
                    // Unknown event types are passed through as-is
                    return Either.right(new Custom(eventId, json));
            }
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Failed to parse an event (id=%d):\n%s", eventId, json.toString()));
        }
    }

    @NonNull
    static Either<Error, OrderPaid> parseEventOrderPaid(int eventId, @NonNull JSONObject json) {
        try {
            Either<Error, Pair<JSONObject, Runnable>> eitherJsonRunnable;
            // The presence of a "billing" object selects between two input layouts. One reuses the
            // nested purchase and transaction objects; the other builds minimal ones from "order"
            // and "items".
            final JSONObject billing = json.optJSONObject("billing");
            if (billing != null) {
                final JSONObject purchase = billing.getJSONObject("purchase");
                final JSONObject transaction = billing.getJSONObject("transaction");
                final JSONArray lineItems = json.getJSONArray("items");
                final JSONObject order = json.getJSONObject("order");
                // Convert
                order.put("lineitems", lineItems);
                purchase.put("order", order);
                json.put("purchase", purchase);
                json.put("transaction", transaction);
                // Done
                eitherJsonRunnable = Either.right(Pair.create(json, (Runnable) () -> {
                    // Cleanup
                    try {
                        json.remove("purchase");
                        json.remove("transaction");
                        order.remove("lineitems");
                    } catch (Exception ex) {
                        Logger.errorD(Error.of(ex, "Failed to remove transient JSON fields"));
                    }
                }));
            } else {
                final JSONObject order = json.getJSONObject("order");
                // In this layout only "id" is required on the order, and "invoice_id" is optional
                // with -1 meaning absent.
                final long orderId = order.getLong("id");
                final long invoiceId = order.optLong("invoice_id", -1);
                final JSONArray items = json.getJSONArray("items");
                final JSONObject orderNew = new JSONObject();
                orderNew.put("id", orderId);
                orderNew.put("lineitems", items);
                final JSONObject privonorPurchase = new JSONObject();
                privonorPurchase.put("order", orderNew);
                final JSONObject privonorTransaction = new JSONObject();
                // Leaving "id" out of the transaction when there is no invoice makes
                // parseEventPayment's optLong fall back to -1 and report no invoice.
                if (invoiceId != -1) {
                    privonorTransaction.put("id", invoiceId);
                }
                // Convert
                json.put("purchase", privonorPurchase);
                json.put("transaction", privonorTransaction);
                // Done
                eitherJsonRunnable = Either.right(Pair.create(json, (Runnable) () -> {
                    // Cleanup
                    try {
                        json.remove("purchase");
                        json.remove("transaction");
                    } catch (Exception ex) {
                        Logger.errorD(Error.of(ex, "Failed to remove transient JSON fields"));
                    }
                }));
            }
            return eitherJsonRunnable
                    .flatMapRight(jsonRunnable -> {
                        // parseEventPayment catches its own exceptions, so execution always
                        // reaches the cleanup call after it.
                        final Either<Error, OrderPaid> eitherEvent = parseEventPayment(eventId, jsonRunnable.first)
                                // Unknown (weird) event structure
                                .flatMapRight(eitherEventPayment -> eitherEventPayment.mapLeft(paymentMangled ->
                                        Error.of("Failed to convert 'order_paid' event into 'payment' (id=%d):\n%s", eventId, json))
                                )
                                .mapRight(OrderPaid::new);
                        // Cleanup
                        jsonRunnable.second.run();
                        // Done
                        return eitherEvent;
                    });
        } catch (Exception ex) {
            // Catches failures from the reshaping steps above, such as a missing "order", "items"
            // or billing sub-object.
            return Either.left(Error.of(ex, "Failed to parse an `order_paid` event (id=%d):\n%s", eventId, json));
        }
    }

    @NonNull
    static Either<Error, Either<PaymentMangled, Payment>> parseEventPayment(
            int eventId, @NonNull JSONObject json) {
        try {
            final JSONObject purchase = json.getJSONObject("purchase");

            // optJSONObject returns null both when "order" is missing and when it is not a JSON
            // object, so either case yields PaymentMangled.
            final JSONObject orderJSON = purchase.optJSONObject("order");
            if (orderJSON == null) {
                // Events without an order are reported as mangled rather than failed
                return Either.right(Either.left(new PaymentMangled(eventId, json)));
            }

            final JSONObject transaction = json.getJSONObject("transaction");

            final JSONArray itemsJSON = orderJSON.getJSONArray("lineitems");
            final long orderId = orderJSON.getLong("id");

            // A missing transaction id means there is no invoice
            final long invoiceIdRaw = transaction.optLong("id", -1);
            Long invoiceId = invoiceIdRaw;
            if (invoiceIdRaw == -1) {
                invoiceId = null;
            }

            // Every item must have a SKU accepted by NonEmptyString.maybeOf and a quantity of at
            // least 1, otherwise the whole event fails. A missing "type" becomes an empty string.
            final List<Payment.Item> items = new ArrayList<>(itemsJSON.length());
            for (int i = 0; i < itemsJSON.length(); i++) {
                final JSONObject itemJSON = itemsJSON.getJSONObject(i);
                // Parse sku
                final Maybe<NonEmptyString> skuNe = NonEmptyString.maybeOf(itemJSON.getString("sku"));
                if (!skuNe.isSome()) {
                    throw new Exception(String.format(Locale.getDefault(),
                            "Item has an invalid SKU (%d/%d)", i + 1, itemsJSON.length()));
                }

                final int quantity = itemJSON.getInt("quantity");
                if (quantity <= 0) {
                    throw new Exception(StringUtils.format(
                            "Item has an invalid quantity (%d/%d; sku=%s)", i + 1, itemsJSON.length(), skuNe.get())
                    );
                }
                final String itemType = itemJSON.optString("type", "");

                // Done
                //noinspection ConstantConditions
                items.add(new Payment.Item(skuNe.get(), quantity, itemType));
            }
            // An empty "lineitems" array is rejected, so items.get(0) below always succeeds.
            if (items.isEmpty()) {
                throw new Exception("No items found");
            }

            final Map<String, String> customParams = new HashMap<>();
            final JSONObject customParamsJson = json.optJSONObject("custom_parameters");
            // Each key of "custom_parameters" is read with optString, and values that
            // NonEmptyString.of rejects are left out of the map. The value returned by set is not
            // used here.
            if (customParamsJson != null) {
                // Keep only non-empty custom parameters
                Function<String, String> get = name -> NonEmptyString.of(customParamsJson.optString(name))
                        .map(NonEmptyString::toString).orElse(null);
                Function<String, String> set = name -> {
                    final String value = get.apply(name);
                    if (value != null) {
                        customParams.put(name, value);
                    }
                    return value;
                };

                //noinspection CodeBlock2Expr
                customParamsJson.keys().forEachRemaining(key -> {
                    set.apply(key);
                });
            }

            // The first item is stored separately and the rest go to additionalItems; with three
            // items, getItem returns the first and getAdditionalItems the other two.
            final List<Payment.Item> itemsAdditional = items.stream().skip(1).collect(Collectors.toList());
            Logger.debug(String.format(Locale.getDefault(),
                    "Payment event (id=%d order_id=%d invoice_id=%s free=%b items=[%s])\n%s",
                    eventId,
                    orderId,
                    invoiceId != null ? invoiceId : "n/a",
                    invoiceId == null,
                    ListUtils.reduceToString(items, item ->
                            item.getSku() + " x" + item.getQuantity() + " (" + item.getType() + ")", ", "
                    ),
                    customParams.entrySet().stream()
                            .map(kv -> "\t" + kv.getKey() + "=" + kv.getValue())
                            .collect(Collectors.joining())
            ));

            return Either.right(Either.right(new Payment(
                    eventId, json, items.get(0), itemsAdditional, orderId, invoiceId, customParams)
            ));

        } catch (Exception ex) {
            return Either.left(Error.of(ex, "Failed to parse a `payment` event (id=%d):\n%s", eventId, json));
        }
    }

    @NonNull
    static Either<Error, Refund> parseEventRefund(int eventId, @NonNull JSONObject json) {
        try {
            final JSONObject purchase = json.getJSONObject("purchase");
            final JSONObject transaction = json.getJSONObject("transaction");
            final JSONObject order = purchase.getJSONObject("order");
            final JSONArray itemsJSON = order.getJSONArray("lineitems");
            final long orderId = order.getLong("id");
            final long invoiceId = transaction.getLong("id");

            final List<Refund.Item> items = new ArrayList<>(itemsJSON.length());
            for (int i = 0; i < itemsJSON.length(); i++) {
                final JSONObject itemJSON = itemsJSON.getJSONObject(i);
                // Parse sku
                final Optional<NonEmptyString> skuNe = NonEmptyString.of(itemJSON.getString("sku"));
                if (!skuNe.isPresent()) {
                    throw new Exception(String.format(Locale.getDefault(),
                            "Item has an invalid SKU (%d/%d)", i + 1, itemsJSON.length()));
                }

                final int quantity = itemJSON.getInt("quantity");
                if (quantity <= 0) {
                    throw new Exception(String.format(Locale.getDefault(),
                            "Item has an invalid quantity (%d/%d; sku=%s)", i + 1, itemsJSON.length(), skuNe)
                    );
                }

                // Done
                //noinspection OptionalGetWithoutIsPresent
                items.add(new Refund.Item(skuNe.get(), quantity));
            }
            // An empty item list is rejected here too, so items.get(0) is always valid below.
            if (items.isEmpty()) {
                throw new Exception("No items found");
            }

            final Map<String, String> customParams = new HashMap<>();
            final JSONObject customParamsJson = json.optJSONObject("custom_parameters");
            // Same filtering as for payments: custom parameters whose values NonEmptyString.of
            // rejects are dropped.
            if (customParamsJson != null) {
                // Keep only non-empty custom parameters
                Function<String, String> get = name -> NonEmptyString.of(customParamsJson.optString(name))
                        .map(NonEmptyString::toString).orElse(null);
                Function<String, String> set = name -> {
                    final String value = get.apply(name);
                    if (value != null) {
                        customParams.put(name, value);
                    }
                    return value;
                };

                //noinspection CodeBlock2Expr
                customParamsJson.keys().forEachRemaining(key -> {
                    set.apply(key);
                });
            }

            // As with payments, the first item is kept apart and the remaining items become
            // additionalItems.
            final List<Refund.Item> itemsAdditional = items.stream().skip(1).collect(Collectors.toList());
            Logger.debug(String.format(Locale.getDefault(),
                    "Refund event (id=%d order_id=%d invoice_id=%d sku=%s quantity=%d)\n%s",
                    eventId,
                    orderId,
                    invoiceId,
                    items.get(0).getSku(),
                    items.get(0).getQuantity(),
                    customParams.entrySet().stream()
                            .map(kv -> "\t" + kv.getKey() + "=" + kv.getValue())
                            .collect(Collectors.joining())
            ));

            return Either.right(new Refund(
                    eventId, json, items.get(0), itemsAdditional, orderId, invoiceId, customParams)
            );

        } catch (Exception ex) {
            return Either.left(Error.of(ex, "Failed to parse a `refund` event (id=%d):\n%s", eventId, json));
        }
    }

    public int getId() {
        return id;
    }

    @NonNull
    public JSONObject getJson() {
        return json;
    }

    /**
     * Parsed refund: at least one item (item plus additionalItems) and an invoice id that is
     * always present.
     */
    public static final class Refund extends PrivonorEvent {

        @NonNull private final Item item;
        @NonNull private final List<Item> additionalItems;
        private final long orderId;
        private final long invoiceId;
        @NonNull private final Map<String, String> customParams;

        private Refund(
                int eventId,
                @NonNull JSONObject json,
                @NonNull Item item,
                @NonNull List<Item> additionalItems,
                long orderId,
                long invoiceId,
                @NonNull Map<String, String> customParams
        ) {
            super(eventId, json);

            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }

        @NonNull
        public List<Item> getAdditionalItems() {
            return additionalItems;
        }

        @NonNull
        public Map<String, String> getCustomParams() {
            return customParams;
        }

        public long getInvoiceId() {
            return invoiceId;
        }

        @NonNull
        public Item getItem() {
            return item;
        }

        public long getOrderId() {
            return orderId;
        }

        /**
         * Refund line item: a SKU and a quantity that the parser only accepts when positive;
         * unlike payment items it carries no type.
         */
        public static final class Item {

            @NonNull final NonEmptyString skuNe;
            private final int quantity;

            Item(@NonNull NonEmptyString skuNe, int quantity) {
                this.skuNe = skuNe;
                this.quantity = quantity;
            }

            public int getQuantity() {
                return quantity;
            }

            @NonNull
            public String getSku() {
                return skuNe.getString();
            }
        }
    }

    /**
     * Payment whose purchase has no "order" object; only the raw JSON and id are kept.
     */
    public static final class PaymentMangled extends PrivonorEvent {
        PaymentMangled(int eventId, @NonNull JSONObject json) {
            super(eventId, json);
        }
    }

    /**
     * Parsed payment with at least one item, an order id and an optional invoice id.
     */
    public static final class Payment extends PrivonorEvent {

        @NonNull private final Item item;
        @NonNull private final List<Item> additionalItems;
        private final long orderId;
        /**
         * Null when the transaction had no id, or an id of -1.
         */
        @Nullable private final Long invoiceId;
        @NonNull private final Map<String, String> customParams;

        private Payment(
                int eventId,
                @NonNull JSONObject json,
                @NonNull Item item,
                @NonNull List<Item> additionalItems,
                long orderId,
                @Nullable Long invoiceId,
                @NonNull Map<String, String> customParams
        ) {
            super(eventId, json);

            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }

        @NonNull
        public List<Item> getAdditionalItems() {
            return additionalItems;
        }

        @NonNull
        public List<Item> getAllItems() {
            // Builds a new list each call with the primary item first, followed by the additional
            // items.
            return ListUtils.concat(Collections.singletonList(item), additionalItems);
        }

        @NonNull
        public Map<String, String> getCustomParams() {
            return customParams;
        }

        @NonNull
        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }

        @NonNull
        public Item getItem() {
            return item;
        }

        public long getOrderId() {
            return orderId;
        }

        /**
         * Returns a Left when no signature can be generated or when every item is a bundle;
         * otherwise it passes one creation result per content item to Either.merge.
         */
        @NonNull
        public Either<Error, List<Purchase>> toPurchases() {
            // Extract payload
            String payload = null;
            String etid = null;
            String offerASetId = null;
            String offerPlacementId = null;
            String abTestId = null;
            // Any of the five custom values missing from customParams stays null and is passed on
            // as null.
            if (!customParams.isEmpty()) {
                final Function<String, String> getParam = key -> customParams.getOrDefault(key, null);
                payload = getParam.apply("custom_payload");
                etid = getParam.apply("custom_etid");
                offerASetId = getParam.apply("custom_oaid");
                offerPlacementId = getParam.apply("custom_opid");
                abTestId = getParam.apply("custom_tid");
            }

            // Without an invoice, the hash of the joined SKUs stands in for it
            final String sku = this.getAllItems().stream().map(Item::getSku).collect(Collectors.joining());
            // Example: with no invoice id and items with SKUs "a" and "b", the joined string "ab"
            // has hashCode 3105. That value, widened to long, is used in place of the invoice id.
            final long hash = getInvoiceId().orElseGet(() -> Integer.valueOf(sku.hashCode()).longValue());
            final UUID transactionId = Purchase.generateSignature(hash, getOrderId());
            if (transactionId == null) {
                return Either.left(Error.of(
                        "Failed to generate a signature for purchase event (id=%d invoice_id=%s order_id=%d)",
                        getId(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId()
                ));
            }

            // Drop bundle nodes; keep only content items
            final List<Item> contentItems = getAllItems().stream()
                    .filter(it -> !"bundle".equalsIgnoreCase(it.getType()))
                    .collect(Collectors.toList());
            if (contentItems.isEmpty()) {
                return Either.left(Error.of(
                        "Purchase event carries no content items after dropping bundle nodes (id=%d invoice_id=%s order_id=%d item_count=%d)",
                        getId(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId(), getAllItems().size()
                ));
            }

            // The check skips building the item list string when debug logging is off.
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[PaymentEvent] Exploding purchase event into %d content purchase(s) (event_id=%d invoice_id=%s order_id=%d signature=%s):\n%s",
                        contentItems.size(),
                        getId(),
                        getInvoiceId().map(String::valueOf).orElse("n/a"),
                        getOrderId(),
                        transactionId,
                        ListUtils.reduceToString(contentItems, item -> "\t" + item.getSku() + " x" + item.getQuantity() + " (" + item.getType() + ")", "\n")
                );
            }

            // One purchase per content item, all sharing the same signature
            final String finalPayload = payload;
            final String finalEtid = etid;
            final String finalOfferASetId = offerASetId;
            final String finalOfferPlacementId = offerPlacementId;
            final String finalAbTestId = abTestId;
            // Each failure from Purchase.createForPrivonor is rewrapped, keeping only its debug
            // message.
            return Either.merge(
                    contentItems.stream().map(item -> Purchase.createForPrivonor(
                            item.skuNe, item.getQuantity(), transactionId, getInvoiceId().orElse(null), getOrderId(),
                            finalPayload, finalEtid, finalOfferASetId, finalOfferPlacementId, finalAbTestId, getId()
                    )
                    ).map(result -> result.mapLeft(e -> Error.of(e.getDebugMessage()))).collect(Collectors.toList())
            );
        }

        /**
         * Payment line item; type is the raw "type" string from the JSON or empty, and toPurchases
         * uses it to tell bundles from content.
         */
        public static final class Item {

            /**
             * Package-visible so that toPurchases can pass the NonEmptyString straight to
             * Purchase.createForPrivonor.
             */
            @NonNull final NonEmptyString skuNe;
            private final int quantity;
            @NonNull private final String type;

            Item(@NonNull NonEmptyString skuNe, int quantity, @NonNull String type) {
                this.skuNe = skuNe;
                this.quantity = quantity;
                this.type = type;
            }

            public int getQuantity() {
                return quantity;
            }

            @NonNull
            public String getSku() {
                return skuNe.getString();
            }

            @NonNull
            public String getType() {
                return type;
            }
        }
    }

    /**
     * order_paid event after conversion: it takes the id and JSON of the Payment it wraps and
     * delegates every getter and toPurchases to it.
     */
    public static final class OrderPaid extends PrivonorEvent {

        @NonNull private final Payment event;

        OrderPaid(@NonNull Payment event) {
            super(event.getId(), event.getJson());

            this.event = event;
        }

        @NonNull
        public List<Payment.Item> getAdditionalItems() {
            return event.getAdditionalItems();
        }

        @NonNull
        public Map<String, String> getCustomParams() {
            return event.getCustomParams();
        }

        @NonNull
        Payment getEvent() {
            return event;
        }

        @NonNull
        public Optional<Long> getInvoiceId() {
            return event.getInvoiceId();
        }

        @NonNull
        public Payment.Item getItem() {
            return event.getItem();
        }

        public long getOrderId() {
            return event.getOrderId();
        }

        @NonNull
        public Either<Error, List<Purchase>> toPurchases() {
            return event.toPurchases();
        }
    }

    /**
     * Event of a type not handled by parse, holding only the id and the untouched JSON.
     */
    public static final class Custom extends PrivonorEvent {
        Custom(int eventId, @NonNull JSONObject json) {
            super(eventId, json);
        }

        @NonNull
        @Override
        public String toString() {
            // Shows "?" as the type when the JSON has no "notification_type".
            return StringUtils.format("PrivonorEvent.Custom(id=%d type=%s json=%s)",
                    getId(), getJson().optString("notification_type", "?"), getJson());
        }
    }
}
