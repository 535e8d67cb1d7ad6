package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.ActivityPayStation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Activity to be set for any intent whose goal is to receive redirect events
 * emitted as a result of opening a (non-embedded) payment station.
 */
public final class PaymentRedirectActivity extends Activity {
    /**
     * Process-wide record of forwarded invoice IDs, so each invoice opens the pay station at most
     * once. Nothing is ever removed from it.
     */
    private static final Set<String> forwardedInvoiceIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * The relaunch is attempted at most once per process, even when no launch intent is found.
     */
    private static volatile boolean relaunchAlreadyHandled = false;

    private void handleRedirect(@Nullable Intent intent) {
        final Uri uri;
        if (intent != null) {
            uri = intent.getData();
        }
        else {
            uri = null;
        }
        if (uri == null) {
            // Nothing to do
            return;
        }

        final Context context = this;
        final boolean doForwardRedirect;
        // With relaunch enabled and no active flow, the redirect is never forwarded; at most the
        // app is relaunched.
        if (PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(context)
                && !PaymentFlowRegistry.isPaymentFlowActive()) {
            // Relaunch through main activity if process not alive
            if (!PaymentFlowRegistry.isProcessAlive() && !relaunchAlreadyHandled) {
                relaunchAlreadyHandled = true;
                final PackageManager pm = context.getPackageManager();
                final String packageName = context.getPackageName();
                // This may be null when the package has no launcher activity; the redirect is then
                // dropped.
                final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                    return;
                }
            }
            doForwardRedirect = false;
        } else {
            // In this case we're in the payment flow and we just check whether we can forward
            String paymentFlowNonce = null;
            // getQueryParameter throws on opaque (non-hierarchical) URIs.
            try {
                paymentFlowNonce = uri.getQueryParameter(PaymentFlowRegistry.REDIRECT_NONCE_PARAM);
            } catch (Exception e) {
                // Treated as a redirect without a payment nonce
            }
            final Optional<String> paymentFlowNonceOption = Optional.ofNullable(paymentFlowNonce);

            // Forward the URL if something is likely to process it
            doForwardRedirect = OptionalUtils.fold(
                paymentFlowNonceOption,
                PaymentFlowRegistry::containsTaggedActivePayment,
                PaymentFlowRegistry::hasNonTaggedActivePayments);

            if (!doForwardRedirect) {
                Logger.warnD("Received an unexpected payment flow redirect, ignoring (url=%s)", uri.toString());

                // If in payment flow, move ourselves to background.
                if (PaymentFlowRegistry.isPaymentFlowActive()) {
                    moveTaskToBack(true);
                }
                return;
            }
        }

        // If invoice ID is not retrieved or is not present in the seen ones, forward the redirect event
        if (doForwardRedirect) {
            // An opaque URI has no query parameters, so it counts as a redirect without invoice_id.
            final String invoiceId = uri.isHierarchical() ? uri.getQueryParameter("invoice_id") : null;
            // Set.add returns false for an ID already seen. Redirects without invoice_id are
            // always forwarded.
            if (invoiceId == null || forwardedInvoiceIds.add(invoiceId)) {
                // CLEAR_TOP with SINGLE_TOP hands the URI to an existing ActivityPayStation on the
                // stack through onNewIntent instead of stacking a new one.
                startActivity(
                    new Intent(Intent.ACTION_VIEW)
                        .setClassName(context, ActivityPayStation.class.getName())
                        .setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleRedirect(getIntent());
        // This is a trampoline and finishes after every redirect, whether or not it was forwarded.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRedirect(intent);
        finish();
    }
}
