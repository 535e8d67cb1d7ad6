/*
 * Holds a purchase token for the vendor identified by VENDOR_UUID: a SKU, optional invoice and
 * original-order IDs, and a quantity. parse passes the inflated string to parseJson with that UUID
 * and, when JSON comes back, reads the optional keys into a new instance. deflate goes the other
 * way through createJson, adds only the fields that are set, and Base64-encodes the JSON text. The
 * two round-trip: absent IDs and a quantity of 1 are left out when writing and come back as null
 * and 1 when reading.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * Privonor implementation of a decoded purchase token.
 */
@AnyThread
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    /**
     * parse and deflate both pass this UUID, to parseJson and createJson respectively.
     */
    @NonNull
    private static final UUID VENDOR_UUID = UUID.fromString("ed01a8e0-7bb4-4bec-95c8-a6f2e1bfb961");

    private static final String JSON_KEY_INVOICE_ID = "iid";
    private static final String JSON_KEY_ORIGINAL_ORDER_ID = "uid";
    private static final String JSON_KEY_QUANTITY = "qty";

    @Nullable
    private final Long invoiceId;
    @Nullable
    private final Long originalOrderId;
    private final int quantity;

    DecodedPurchaseTokenPrivonor(
        @NonNull NonEmptyString sku,
        @Nullable Long invoiceId,
        @Nullable Long originalOrderId,
        int quantity
    ) {
        super(sku);
        this.invoiceId = invoiceId;
        this.originalOrderId = originalOrderId;
        // Clamped so quantity is never below 1: a value of 0 or -5 is stored as 1.
        this.quantity = Math.max(1, quantity);
    }

    @NonNull
    static Either<Error, Optional<DecodedPurchaseTokenPrivonor>> parse(@Nullable String inflated) {
        return parseJson(inflated, VENDOR_UUID, false)
            .mapRight(maybeJson -> maybeJson
                .map(json -> {
                    // -1 is the fallback for a missing key. It and any other negative value become
                    // null below, so an iid of 42 gives 42, while no iid gives an empty
                    // getInvoiceId.
                    final var invoiceId = json.getJson().optLong(JSON_KEY_INVOICE_ID, -1);
                    final var originalOrderId = json.getJson().optLong(JSON_KEY_ORIGINAL_ORDER_ID, -1);
                    final var quantity = json.getJson().optInt(JSON_KEY_QUANTITY, 1);
                    return new DecodedPurchaseTokenPrivonor(
                        json.getSkuNe(),
                        invoiceId >= 0 ? invoiceId : null,
                        originalOrderId >= 0 ? originalOrderId : null,
                        quantity
                    );
                })
            );
    }

    @NonNull
    @Override
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        return Optional.empty();
    }

    @NonNull
    @Override
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.of(this);
    }

    @Override
    @SuppressWarnings({"unused", "RedundantSuppression"})
    @NonNull
    public Either<Error, String> deflate() {
        return createJson(VENDOR_UUID, getSkuNe())
            .flatMapRight(json -> {
                try {
                    final Optional<Long> maybeInvoiceId = getInvoiceId();
                    if (maybeInvoiceId.isPresent()) {
                        json.put(JSON_KEY_INVOICE_ID, maybeInvoiceId.get());
                    }
                    final Optional<Long> maybeOriginalOrderId = getOriginalOrderId();
                    if (maybeOriginalOrderId.isPresent()) {
                        json.put(JSON_KEY_ORIGINAL_ORDER_ID, maybeOriginalOrderId.get());
                    }
                    // A quantity of 1 is left out because parse defaults a missing qty to 1.
                    if (quantity > 1) {
                        json.put(JSON_KEY_QUANTITY, quantity);
                    }
                    // Encodes the UTF-8 JSON text as Base64 with no '=' padding and no line
                    // breaks.
                    return Either.right(Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP));
                } catch (Exception e) {
                    // json.put can throw JSONException; the failure is logged with the token's
                    // fields and returned as a Left instead of being thrown.
                    Logger.errorD(
                        "Failed to deflate purchase token (sku=%s invoiceId=%s originalOrderId=%s)",
                        getSkuNe(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOriginalOrderId().map(String::valueOf).orElse("n/a")
                    );
                    return Either.left(Error.of(e, "Failed to deflate a purchase token"));
                }
            });
    }

    @NonNull
    public Optional<Long> getInvoiceId() {
        return Optional.ofNullable(invoiceId);
    }

    @NonNull
    public Optional<Long> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }

    @SuppressWarnings("unused")
    public int getQuantity() {
        return quantity;
    }

    @Override
    @NonNull
    public String toString() {
        return "sku=" + getSkuNe() +
            ", invoiceId=" + getInvoiceId().map(String::valueOf).orElse("n/a") +
            ", originalOrderId=" + getOriginalOrderId().map(String::valueOf).orElse("n/a") +
            ", quantity=" + quantity;
    }
}
