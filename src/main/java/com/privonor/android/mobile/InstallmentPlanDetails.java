/*
 * Holds the two installment plan payment counts read from a JSON object; both are fixed once the
 * constructor returns.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class InstallmentPlanDetails {
    /**
     * Both fields are required; a missing or non-numeric value throws JSONException.
     */
    InstallmentPlanDetails(@NonNull JSONObject root) throws JSONException {
        // getInt cuts a fractional number to an int, so 3.7 reads as 3.
        commitmentPaymentsCount = root.getInt("commitmentPaymentsCount");
        subsequentCommitmentPaymentsCount = root.getInt("subsequentCommitmentPaymentsCount");
    }

    public int getInstallmentPlanCommitmentPaymentsCount() {
        return commitmentPaymentsCount;
    }

    public int getSubsequentInstallmentPlanCommitmentPaymentsCount() {
        return subsequentCommitmentPaymentsCount;
    }

    private final int commitmentPaymentsCount;
    private final int subsequentCommitmentPaymentsCount;
}
