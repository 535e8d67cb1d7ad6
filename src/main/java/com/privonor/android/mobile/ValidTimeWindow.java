/*
 * Holds a start and end time read from a JSON object's startTimeMillis and endTimeMillis keys.
 * getLong throws JSONException when either key is missing or not numeric, so construction fails.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class ValidTimeWindow {
    private final long startTimeMillis;

    private final long endTimeMillis;

    ValidTimeWindow(@NonNull JSONObject jsonObject) throws JSONException {
        startTimeMillis = jsonObject.getLong("startTimeMillis");
        endTimeMillis = jsonObject.getLong("endTimeMillis");
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }
}
