/*
 * Maps integer billing response codes to named constants by a linear search over all values.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Names of the {@link BillingClient.BillingResponseCode} values, used when printing results.
 */
enum ResponseCode {
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    NETWORK_ERROR(12),
    /**
     * MIN_VALUE only marks the fallback. The search skips this constant, so
     * fromResponseCode(Integer.MIN_VALUE) still reaches UNKNOWN by falling through.
     */
    UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    ResponseCode(final int code) {
        this.code = code;
    }

    /**
     * Any code without a constant of its own gives {@link #UNKNOWN}.
     */
    @NonNull
    static ResponseCode fromResponseCode(final int responseCode) {
        // 12 gives NETWORK_ERROR, while 9, 10 and 11 have no constant and give UNKNOWN.
        for (final ResponseCode value : values()) {
            if (value != UNKNOWN && value.code == responseCode) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
