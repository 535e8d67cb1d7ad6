/*
 * Holds a preorder's release time and presale end time in milliseconds, read once from a JSON
 * object. The constructor throws JSONException when either field is missing or cannot be read as a
 * long.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class PreorderDetails {
    PreorderDetails(@NonNull JSONObject root) throws JSONException {
        preorderReleaseTimeMillis = root.getLong("preorderReleaseTimeMillis");
        preorderPresaleEndTimeMillis = root.getLong("preorderPresaleEndTimeMillis");
    }

    public long getPreorderPresaleEndTimeMillis() {
        return preorderPresaleEndTimeMillis;
    }

    public long getPreorderReleaseTimeMillis() {
        return preorderReleaseTimeMillis;
    }

    private final long preorderReleaseTimeMillis;
    private final long preorderPresaleEndTimeMillis;
}
