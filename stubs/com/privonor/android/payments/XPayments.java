// Stand-in (stubs/) for the payments library's XPayments: builds the intent that opens the Pay Station stand-in
// (ui.ActivityPayStation) and reads its result; keeps the custom domain config. No network.
package com.privonor.android.payments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityPayStation;

public final class XPayments {

    private static final String DEFAULT_PRODUCTION_DOMAIN = "secure.privonor.com";
    private static final String DEFAULT_SANDBOX_DOMAIN = "sandbox-secure.privonor.com";

    @Nullable private static volatile CustomDomainConfig customDomainConfig;

    private XPayments() {}

    public static void setCustomDomainConfig(@Nullable final CustomDomainConfig config) {
        customDomainConfig = config;
    }

    public enum PayStationVersion {
        V3,
        V4
    }

    public interface PayStationClosedCallback {
        void onClosed(boolean manually);
    }

    public static class IntentBuilder {

        @NonNull private final Activity activity;
        @Nullable private AccessToken accessToken;
        private boolean isSandbox;
        /**
         * The callback is stored but never called in this stub, unlike the payments library, which
         * calls it when Pay Station closes.
         */
        @Nullable private PayStationClosedCallback payStationClosedCallback;

        public IntentBuilder(@NonNull final Activity activity) {
            this.activity = activity;
        }

        @NonNull
        public IntentBuilder accessToken(@NonNull final AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public IntentBuilder isSandbox(final boolean isSandbox) {
            this.isSandbox = isSandbox;
            return this;
        }

        @NonNull
        public IntentBuilder setPayStationClosedCallback(@Nullable final PayStationClosedCallback callback) {
            this.payStationClosedCallback = callback;
            return this;
        }

        @NonNull
        public Intent build() {
            final String token = accessToken != null ? accessToken.getToken() : null;
            final String url = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(domain(isSandbox))
                .appendEncodedPath("paystation4/")
                .appendQueryParameter("access_token", token)
                .build()
                .toString();
            return new Intent(activity, ActivityPayStation.class)
                .putExtra(ActivityPayStation.EXTRA_ACCESS_TOKEN, token)
                .putExtra(ActivityPayStation.EXTRA_SANDBOX, isSandbox)
                .putExtra(ActivityPayStation.EXTRA_URL, url);
        }
    }

    public static final class Result {

        @Nullable private final Long invoiceId;

        private Result(@Nullable final Long invoiceId) {
            this.invoiceId = invoiceId;
        }

        /** Reads the result intent of ActivityPayStation; null for a null or foreign intent. */
        @Nullable
        public static Result fromResultIntent(@Nullable final Intent intent) {
            if (intent == null || intent.getData() == null) {
                return null;
            }
            return new Result(intent.hasExtra(ActivityPayStation.EXTRA_INVOICE_ID)
                ? intent.getLongExtra(ActivityPayStation.EXTRA_INVOICE_ID, 0)
                : null);
        }

        @Nullable
        public Long getInvoiceId() {
            return invoiceId;
        }
    }

    @NonNull
    private static String domain(final boolean isSandbox) {
        final CustomDomainConfig custom = customDomainConfig;
        final PayStationDomainConfig config = custom != null ? custom.getDomainConfig(PayStationVersion.V4) : null;
        final String domain = config == null ? null : isSandbox ? config.getSandboxDomain() : config.getProductionDomain();
        if (domain != null) {
            return domain;
        }
        return isSandbox ? DEFAULT_SANDBOX_DOMAIN : DEFAULT_PRODUCTION_DOMAIN;
    }
}
