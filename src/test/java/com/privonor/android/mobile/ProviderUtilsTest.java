/*
 * Checks that ProviderUtils's internal browser and TWA provider blacklists hold the same entries
 * as the payments library's BrowserUtils lists, and that the returned set cannot be modified. The
 * comparison uses sets, so order and duplicates in the library lists don't matter.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.privonor.android.payments.ui.utils.BrowserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The payments library's built-in browser blacklists. */
@RunWith(RobolectricTestRunner.class)
public class ProviderUtilsTest {
    @Test
    public void builtInBlacklistsAreThePaymentsLists() {
        final Set<String> providers = ProviderUtils.getInternalProviderBlacklist();
        assertEquals(new HashSet<>(BrowserUtils.getEmbeddedBlacklistedProviders()), providers);
        assertEquals(new HashSet<>(BrowserUtils.getEmbeddedBlacklistedTWAProviders()), ProviderUtils.getInternalTWAProviderBlacklist());
        // add throws, so a caller cannot change the blacklist it was given.
        assertThrows(UnsupportedOperationException.class, () -> providers.add("com.example.browser"));
    }
}
