/*
 * Empty parameter object for billing config queries. The builder carries no settings, and its
 * package-private build() returns a new instance with no fields.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

final class GetBillingConfigParams {
    private GetBillingConfigParams() { }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private Builder() { }

        @NonNull GetBillingConfigParams build() { return new GetBillingConfigParams(); }
    }
}
