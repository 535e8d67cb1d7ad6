/*
 * Checks what PaymentRedirectActivity does with a return URL for a flow this process never
 * started. With relaunch off it forwards nothing. After PaymentRedirectPreferences stores true, it
 * starts the app's launcher activity once and drops the same redirect after that. A MAIN/LAUNCHER
 * activity is registered in the shadow package manager so the relaunch has a target.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The return from the payment page with no payment flow active. The distinct instrumentation config gives this class
 * its own sandbox (class loader), so the SDK's process-wide state starts as in a process the system has just started
 * for the redirect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fresh.process")
public class PaymentRedirectRelaunchTest {
    /**
     * Each redirect uses a new activity, which must finish at once without moving its task to the
     * back. Returns the intent it started, or null.
     */
    private static Intent redirect(final String url) {
        final PaymentRedirectActivity activity = Robolectric.buildActivity(PaymentRedirectActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void redirectWithoutFlowRelaunchesTheAppOncePerProcess() {
        final Application app = RuntimeEnvironment.getApplication();
        // The component and its MAIN/LAUNCHER filter are registered so the package manager offers
        // a launcher activity for the relaunch to resolve.
        final ComponentName launcher = new ComponentName(app, "com.privonor.android.mobile.LauncherActivity");
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The __xrn value "gone" names a flow that no client in this process has started.
        final String url = "app://xpayment.com.privonor.android.mobile?__xrn=gone&invoice_id=1";

        // Relaunch is off by default: the redirect of an unknown flow is dropped.
        assertNull(redirect(url));
        // A client of an earlier run stored the setting.
        PaymentRedirectPreferences.persist(app, true);
        // The stored setting is read by the redirect activity, with no BillingClient built in this
        // process.
        final Intent relaunch = redirect(url);
        assertEquals(launcher, relaunch.getComponent());
        // A second redirect in the same process gets nothing, so the relaunch happens once per
        // process.
        assertNull(redirect(url));
    }
}
