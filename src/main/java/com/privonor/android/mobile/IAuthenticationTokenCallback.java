/*
 * Callback that receives the authentication token together with a result; the token may be null,
 * for example when authentication failed.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the current authentication token, or the result of a failed authentication.
 */
public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(@NonNull BillingResult billingResult, @Nullable AuthToken authToken);
}
