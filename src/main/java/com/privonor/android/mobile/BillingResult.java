/*
 * Immutable result of a billing operation, holding a response code, a debug message and a
 * recoverability flag. The public create overloads go through the Builder, which always sets
 * ABSOLUTE recoverability, so for those results isRecoverable depends only on the response code.
 * The package-private overload sets recoverability directly. isSuccessful and isRecoverable test
 * the code against fixed lists through isAnyOf.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@AnyThread
public final class BillingResult {
    @NonNull
    private final String debugMessage;

    @BillingClient.BillingResponseCode
    private final int responseCode;

    /**
     * RECOVERABLE marks a result retryable whatever its response code; ABSOLUTE leaves the
     * decision to the code lists.
     */
    @NonNull
    private final Recoverability recoverability;

    /**
     * Codes treated as recoverable even when the result was created with ABSOLUTE recoverability.
     */
    @NonNull
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES =
            Arrays.asList(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.NETWORK_ERROR);

    @NonNull
    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES =
            Collections.singletonList(BillingClient.BillingResponseCode.OK);

    private BillingResult(@BillingClient.BillingResponseCode int responseCode,
                          @NonNull String debugMessage,
                          @NonNull Recoverability recoverability) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.recoverability = recoverability;
    }

    @NonNull
    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage) {
        // Built through the Builder, so the result's recoverability is always ABSOLUTE.
        return newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    @NonNull
    static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            @NonNull Recoverability recoverability) {
        return new BillingResult(responseCode, debugMessage, recoverability);
    }

    @NonNull
    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            @Nullable Throwable throwable) {
        // Appends a colon, a newline and the throwable's string form; with a null throwable the
        // message is left as given.
        return create(
                responseCode,
                StringUtils.format(
                        "%s%s",
                        debugMessage,
                        throwable != null ? ":\n" + throwable : ""
                )
        );
    }

    @NonNull
    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessageFormat,
            Object... formatArgs) {
        // Formats the message first, then falls through to the two-argument create.
        return create(responseCode, StringUtils.format(debugMessageFormat, formatArgs));
    }

    @NonNull
    static BillingResult forWrongState(
            @NonNull String errorMessagePrefix,
            @NonNull String operationName,
            @NonNull IBillingConnectionState state) {
        // Always uses the ERROR code and combines the caller's prefix with the operation name and
        // the current state into the message.
        return create(
                BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage(
                        errorMessagePrefix + ": Failed due to the",
                        operationName,
                        state
                )
        );
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getDebugMessage() {
        return this.debugMessage;
    }

    @SuppressWarnings("unused")
    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return this.responseCode;
    }

    @AnyThread
    public boolean isAnyOf(@NonNull List<Integer> responseCodes) {
        // True when any listed code equals this result's code; an empty list gives false.
        return responseCodes.stream().anyMatch(it -> it == this.getResponseCode());
    }

    @AnyThread
    public boolean isRecoverable() {
        // Either an explicit RECOVERABLE flag or a code such as NETWORK_ERROR makes the result
        // recoverable.
        return (this.recoverability == Recoverability.RECOVERABLE) ||
                this.isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    @AnyThread
    public boolean isSuccessful() {
        return this.isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the code through ResponseCode's string form rather than as the bare integer.
        return "Response Code: " +
                ResponseCode.fromResponseCode(this.responseCode).toString() +
                ", Debug Message: " +
                this.debugMessage;
    }

    public final static class Builder {
        @BillingClient.BillingResponseCode
        private int responseCode;
        private String debugMessage = "";

        private Builder() {}

        @NonNull
        public BillingResult build() {
            return new BillingResult(this.responseCode, this.debugMessage,
                    Recoverability.ABSOLUTE);
        }

        @NonNull
        public Builder setDebugMessage(@NonNull String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        @NonNull
        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }
}
