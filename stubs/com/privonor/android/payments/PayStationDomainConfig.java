// Stand-in (stubs/) for the payments library: the production and sandbox domains of the Pay Station page.
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PayStationDomainConfig {

    @Nullable private final String productionDomain;
    @Nullable private final String sandboxDomain;

    private PayStationDomainConfig(@Nullable final String productionDomain, @Nullable final String sandboxDomain) {
        this.productionDomain = productionDomain;
        this.sandboxDomain = sandboxDomain;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public String getProductionDomain() {
        return productionDomain;
    }

    @Nullable
    public String getSandboxDomain() {
        return sandboxDomain;
    }

    public static final class Builder {

        @Nullable private String productionDomain;
        @Nullable private String sandboxDomain;

        private Builder() {}

        @NonNull
        public Builder setProductionDomain(@Nullable final String domain) {
            this.productionDomain = domain;
            return this;
        }

        @NonNull
        public Builder setSandboxDomain(@Nullable final String domain) {
            this.sandboxDomain = domain;
            return this;
        }

        @NonNull
        public PayStationDomainConfig build() {
            return new PayStationDomainConfig(productionDomain, sandboxDomain);
        }
    }
}
