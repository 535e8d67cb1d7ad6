/*
 * Covers a billing client's lifecycle with no server: synchronous and asynchronous building,
 * connecting, closing and feature queries. Results are awaited through Await, and each check reads
 * a response code, a connection state or a builder error message.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Create a client, connect / state / close, feature support. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fixed JWT config that the feature support test uses without connecting.
     */
    static Config config() {
        return new Config(
            ConfigWithoutIntegration.Common.getDefault(),
            Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(
                ProjectId.parse(1).getRight(), JWT.parse("header.payload").getRight())),
            ConfigWithoutIntegration.Payments.getDefault(),
            ConfigWithoutIntegration.Analytics.getDefault());
    }

    /**
     * Blocks until startConnection reports, so states read afterwards reflect the finished
     * attempt.
     */
    private static BillingResult connect(final BillingClient client) {
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        client.startConnection(result::set);
        return Await.value(result);
    }

    @Test
    public void buildConnectAndClose() {
        final BillingClient client = BillingClient.newBuilder(context).setListener((r, p) -> {}).setConfig(config()).build();
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.getConnectionState());
        assertEquals(BillingClient.BillingResponseCode.OK, connect(client).getResponseCode());
        assertEquals(BillingClient.ConnectionState.CONNECTED, client.getConnectionState());
        assertTrue(client.isReady());
        // A second startConnection on a connected client answers OK again.
        assertEquals(BillingClient.BillingResponseCode.OK, connect(client).getResponseCode());

        client.endConnection();
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
        assertFalse(client.isReady());
        // Closed is final: a new startConnection answers SERVICE_DISCONNECTED.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, connect(client).getResponseCode());
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
    }

    @Test
    public void buildAsyncDeliversClientOrFirstMistake() {
        // One slot for either outcome, so the test can check which callback ran by the stored
        // object's type.
        final AtomicReference<Object> created = new AtomicReference<>();
        final IBillingClientCreateListener listener = new IBillingClientCreateListener() {
            @Override
            public void onBillingClientCreated(BillingClient client) {
                created.set(client);
            }

            @Override
            public void onBillingClientCreateFailed(BillingResult billingResult) {
                created.set(billingResult);
            }
        };
        BillingClient.newBuilder(context).setListener((r, p) -> {}).setConfig(config()).buildAsync(listener);
        assertTrue(Await.value(created) instanceof BillingClient);

        // Reset so the next Await waits for the new answer rather than returning the client stored
        // above.
        created.set(null);
        // Without a context, buildAsync reports DEVELOPER_ERROR through the listener, while a
        // missing listener or config makes build() throw IllegalArgumentException.
        BillingClient.newBuilder(null).buildAsync(listener);
        final BillingResult noContext = (BillingResult) Await.value(created);
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, noContext.getResponseCode());
        assertEquals("A valid Context is required.", noContext.getDebugMessage());

        assertEquals("A valid listener for purchase updates is required.", assertThrows(IllegalArgumentException.class,
            () -> BillingClient.newBuilder(context).setConfig(config()).build()).getMessage());
        assertEquals("A valid configuration is required.", assertThrows(IllegalArgumentException.class,
            () -> BillingClient.newBuilder(context).setListener((r, p) -> {}).build()).getMessage());
    }

    @Test
    public void featureSupport() {
        final BillingClient client = BillingClient.newBuilder(context).setListener((r, p) -> {}).setConfig(config()).build();
        assertNotNull(client);
        assertEquals(BillingClient.BillingResponseCode.OK,
            client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, client.isFeatureSupported("nope").getResponseCode());
    }
}
