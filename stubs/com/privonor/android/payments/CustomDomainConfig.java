// Stand-in (stubs/) for the payments library: Pay Station page domains per Pay Station version.
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

public final class CustomDomainConfig {

    @NonNull private final Map<XPayments.PayStationVersion, PayStationDomainConfig> configs;

    private CustomDomainConfig(@NonNull final Map<XPayments.PayStationVersion, PayStationDomainConfig> configs) {
        this.configs = configs;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public PayStationDomainConfig getDomainConfig(@NonNull final XPayments.PayStationVersion version) {
        return configs.get(version);
    }

    public static final class Builder {

        @NonNull private final Map<XPayments.PayStationVersion, PayStationDomainConfig> configs =
            new EnumMap<>(XPayments.PayStationVersion.class);

        private Builder() {}

        @NonNull
        public Builder setDomainConfig(@NonNull final XPayments.PayStationVersion version, @NonNull final PayStationDomainConfig config) {
            configs.put(version, config);
            return this;
        }

        @NonNull
        public CustomDomainConfig build() {
            return new CustomDomainConfig(new EnumMap<>(configs));
        }
    }
}
