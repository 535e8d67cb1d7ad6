/*
 * Empty parameter object made through a builder; it carries no fields, and only this package can
 * call build.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

final class QueryPurchaseHistoryParams {
    private QueryPurchaseHistoryParams() { }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private Builder() { }

        @NonNull QueryPurchaseHistoryParams build() { return new QueryPurchaseHistoryParams(); }
    }
}
