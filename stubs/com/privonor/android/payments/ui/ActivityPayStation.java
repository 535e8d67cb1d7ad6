// Stand-in (stubs/) for the payments library's Pay Station screen. It loads no page and never marks anything paid:
// when first shown it sends LoadingFinished to the NavigationEventManager listeners; a forwarded ACTION_VIEW redirect
// finishes it RESULT_OK (data = redirect URI, EXTRA_INVOICE_ID = its invoice_id); back finishes it RESULT_CANCELED.
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

public final class ActivityPayStation extends Activity {

    /** Start extras written by XPayments.IntentBuilder. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_SANDBOX = "is_sandbox";
    public static final String EXTRA_URL = "url";
    /** Result extra (long): the invoice_id of the redirect, when it has a numeric one. */
    public static final String EXTRA_INVOICE_ID = "invoice_id";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleRedirect(getIntent())) {
            return;
        }
        if (savedInstanceState == null) {
            NavigationEventManager.dispatch(new NavigationEvent.LoadingFinished());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleRedirect(intent);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean handleRedirect(@Nullable final Intent intent) {
        final Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (uri == null) {
            return false;
        }
        final Intent result = new Intent().setData(uri);
        final Long invoiceId = invoiceIdOf(uri);
        if (invoiceId != null) {
            result.putExtra(EXTRA_INVOICE_ID, (long) invoiceId);
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    @Nullable
    private static Long invoiceIdOf(@NonNull final Uri uri) {
        try {
            final String value = uri.getQueryParameter("invoice_id");
            return value != null ? Long.parseLong(value) : null;
        } catch (final Exception e) {
            return null;
        }
    }
}
