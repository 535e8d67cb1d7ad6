/*
 * Static helper for reading data out of a payments result.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.payments.XPayments;

final class PrivonorUtils {
    private PrivonorUtils() {}

    /**
     * The invoice ID carried by a Pay Station result, or none when the result has none.
     */
    @NonNull
    static Maybe<Long> extractInvoiceIdFromResult(@NonNull final XPayments.Result result) {
        // Wraps the nullable invoice id in a Maybe, so callers need no null check.
        return Maybe.ofNullable(result.getInvoiceId());
    }
}
