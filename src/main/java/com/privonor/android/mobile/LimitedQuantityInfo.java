/*
 * Holds the maximum and remaining quantity read from a JSON object; both are fixed once the
 * constructor returns.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class LimitedQuantityInfo {
    /**
     * Both fields are required; a missing or non-numeric value throws JSONException.
     */
    LimitedQuantityInfo(@NonNull JSONObject root) throws JSONException {
        // Neither value is checked against the other, so a remaining count above the maximum is
        // kept as read.
        maximumQuantity = root.getInt("maximumQuantity");
        remainingQuantity = root.getInt("remainingQuantity");
    }

    public int getMaximumQuantity() {
        return maximumQuantity;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }

    private final int maximumQuantity;
    private final int remainingQuantity;
}
