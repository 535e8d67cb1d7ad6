package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Open the web shop in a browser. */
@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
    /**
     * JUnit creates a new test instance for each method, so every test starts with a fresh
     * activity and no intents left over from another test.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers an activity that answers ACTION_VIEW for https with the DEFAULT and BROWSABLE
     * categories. Without it, the launch fails with the no-browser error checked below.
     */
    private void installBrowser() {
        final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Turns the callback of launchBillingFlow into a return value, the same way SocialLoginTest
     * does.
     */
    private Either<Error, Void> launch(final WebShopParams params) {
        final AtomicReference<Either<Error, Void>> result = new AtomicReference<>();
        WebShop.launchBillingFlow(host, params, result::set);
        return Await.value(result);
    }

    /**
     * Returns the builder unbuilt, so a caller can still add options such as the purchase country
     * before calling build.
     */
    private static WebShopParams.Builder params(final String url, final String sku, final String user, final String redirect) {
        return WebShopParams.newBuilder().setWebshopUrl(url).setSku(sku).setUserId(user).setRedirectUrl(redirect);
    }

    @Test
    public void opensShopUrlInBrowser() {
        installBrowser();
        final Either<Error, Void> result = launch(params("https://shop.example.com/buy", "sword", "u-1", "app://back")
            .setPurchaseCountry(PurchaseCountry.forCustom(LocaleInfo.parse("de", "DE").getRight())).build());
        assertTrue(result.isRight());
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // second launch.
        final Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        final Uri uri = started.getData();
        assertEquals("shop.example.com", uri.getHost());
        assertEquals("/buy", uri.getPath());
        // The parameters appear in exactly this order. utm_content is added by WebShop itself;
        // none of the params set it.
        assertEquals(List.of("user-id", "purchase-sku", "redirect-url", "utm_content", "purchase-country"),
            List.copyOf(uri.getQueryParameterNames()));
        assertEquals("u-1", uri.getQueryParameter("user-id"));
        assertEquals("sword", uri.getQueryParameter("purchase-sku"));
        assertEquals("app://back", uri.getQueryParameter("redirect-url"));
        assertEquals("buy_button", uri.getQueryParameter("utm_content"));
        // Only the country part of the "de"/"DE" locale is sent.
        assertEquals("DE", uri.getQueryParameter("purchase-country"));

        // The string form sets no country: no purchase-country parameter.
        final AtomicReference<Either<Error, Void>> plain = new AtomicReference<>();
        // This overload takes plain strings and has no way to set a country.
        WebShop.launchBillingFlow(host, "https://shop.example.com/buy", "shield", "u-2", "app://back", plain::set);
        assertTrue(Await.value(plain).isRight());
        final Uri second = shadowOf(host).getNextStartedActivity().getData();
        assertEquals("shield", second.getQueryParameter("purchase-sku"));
        assertNull(second.getQueryParameter("purchase-country"));
    }

    @Test
    public void missingBrowserOrValuesGiveErrors() {
        final Either<Error, Void> noBrowser = launch(params("https://shop.example.com", "sword", "u-1", "app://back").build());
        assertTrue(noBrowser.getLeft().message.contains("there's no browser available on the device"));
        // When the launch fails, no activity is started.
        assertNull(shadowOf(host).getNextStartedActivity());

        installBrowser();
        assertEquals("Webshop URL is invalid", launch(params("", "sword", "u-1", "app://back").build()).getLeft().message);
        assertEquals("Webshop SKU is invalid", launch(params("https://s", "", "u-1", "app://back").build()).getLeft().message);
        assertEquals("Webshop user ID is invalid", launch(params("https://s", "sword", "", "app://back").build()).getLeft().message);
        assertEquals("Webshop redirect URL is invalid", launch(params("https://s", "sword", "u-1", "").build()).getLeft().message);
        // None of the rejected launches started an activity.
        assertNull(shadowOf(host).getNextStartedActivity());

        // A sku that is never set makes build() throw. An empty sku builds fine and is only
        // rejected at launch, as a Left.
        assertEquals("sku is required", assertThrows(IllegalArgumentException.class,
            () -> WebShopParams.newBuilder().setWebshopUrl("https://s").setUserId("u").setRedirectUrl("r").build()).getMessage());
    }
}
