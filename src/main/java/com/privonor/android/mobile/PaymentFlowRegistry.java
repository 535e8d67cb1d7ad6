package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of objects dealing with ongoing payment flows.
 * We define "tagged" and "non-tagged" payment tokens: a tagged payment token uniquely identifies
 * a payment whereas a non-tagged payment token does not.
 */
@AnyThread
final class PaymentFlowRegistry {
    /**
     * Name for the query param used to send an opaque payment flow nonce to the redirect URL webpage.
     */
    static final String REDIRECT_NONCE_PARAM = "__xrn";

    /**
     * TAGGED nonces are matched by exact value; NON_TAGGED ones only count through
     * hasNonTaggedActivePayments.
     */
    static enum NonceType {
        TAGGED,
        NON_TAGGED,
    }

    /**
     * Maps a nonce to its type, shared across threads. Registering the same nonce again replaces
     * its type.
     */
    private static final ConcurrentHashMap<String, NonceType> activePaymentNonces =
        new ConcurrentHashMap<>();

    /**
     * Whether the process is alive.
     * The important aspect is that this variable is initialized to {@code false}
     * during static initialization.
     */
    private static volatile boolean processAlive = false;

    private PaymentFlowRegistry() {
    }

    /**
     * This is true for any registered nonce, whatever its type.
     */
    public static boolean containsTaggedActivePayment(@NonNull String paymentNonce) {
        return activePaymentNonces.containsKey(paymentNonce);
    }

    public static boolean hasNonTaggedActivePayments() {
        // containsValue scans every entry.
        return activePaymentNonces.containsValue(NonceType.NON_TAGGED);
    }

    public static boolean isPaymentFlowActive() {
        return !activePaymentNonces.isEmpty();
    }

    public static boolean isProcessAlive() {
        return processAlive;
    }

    public static void markProcessAlive() {
        // Nothing resets this flag, so it stays true until the process ends.
        processAlive = true;
    }

    /**
     * Registers a payment flow nonce such that callback routing can rely on the registry.
     * @param paymentNonce the nonce associated with the payment
     * @param nonceType specifies whether a nonce is tagged or not
     */
    public static void registerPayment(@NonNull String paymentNonce, @NonNull NonceType nonceType) {
        activePaymentNonces.put(paymentNonce, nonceType);
    }

    /**
     * Removes a payment flow nonce from the payment registry.
     * @param paymentNonce the nonce associated with the payment
     */
    public static void unregisterPayment(@NonNull String paymentNonce) {
        activePaymentNonces.remove(paymentNonce);
    }
}
