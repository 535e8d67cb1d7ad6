// Stand-in (stubs/) for the payments library: the payment access token handed to Pay Station.
package com.privonor.android.payments.data;

import androidx.annotation.NonNull;

public final class AccessToken {

    @NonNull private final String token;

    public AccessToken(@NonNull final String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    @Override
    public String toString() {
        return "AccessToken(token=" + token + ")";
    }
}
