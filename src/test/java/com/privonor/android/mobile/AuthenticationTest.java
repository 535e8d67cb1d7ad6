/*
 * Runs getAuthenticationToken under each authentication mode (JWT, auto JWT, OAuth2 via XLogin,
 * social and social with OAuth2) against the StandIn rule's server. Each test builds a client with
 * connected(), which blocks until startConnection answers OK, then asks for tokens through
 * token(). token() waits on the paused main looper through Await. The tests then check the answers
 * and the recorded HTTP requests, which requests() filters by path. XLogin's static token data is
 * cleared before and after every test so that no test sees another's session.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.privonor.android.login.XLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Sign in and get the token, under each authentication mode, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Package-level so other tests can share the same project and login ids. getRight() unwraps a
     * successful parse.
     */
    static final ProjectId PROJECT = ProjectId.parse(1).getRight();
    static final LoginUuid LOGIN = LoginUuid.parse("7f3c2a10-1b2c-4d5e-8f90-123456789abc").getRight();
    private static final OAuth2ClientId CLIENT = OAuth2ClientId.parse(42).getRight();

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // XLogin keeps token data in static state, so a test that sets it (such as the social with
        // OAuth2 test) would otherwise leak a refresh token into later tests.
        XLogin.setTokenData(null, null, 0);
    }

    @After
    public void tearDown() {
        XLogin.setTokenData(null, null, 0);
    }

    /** The outcome of one getAuthenticationToken call. */
    static final class Answer {
        final BillingResult result;
        final AuthToken token;

        Answer(final BillingResult result, final AuthToken token) {
            this.result = result;
            this.token = token;
        }

        /**
         * Returns the raw response code, so tests can compare it both to named constants and to
         * the bare value 6.
         */
        int code() {
            return result.getResponseCode();
        }

        String value() {
            // Null when the call returned no token, as on every failed answer. Callers must check
            // token itself to tell that case apart from an empty value.
            return token == null ? null : token.getValue().toString();
        }
    }

    /**
     * Blocks until the callback has run once, driving the main looper meanwhile. A callback that
     * never fires fails after Await's 20-second deadline.
     */
    static Answer token(final BillingClient client) {
        final AtomicReference<Answer> answer = new AtomicReference<>();
        client.getAuthenticationToken((r, t) -> answer.set(new Answer(r, t)));
        return Await.value(answer);
    }

    static Config config(final Config.Integration.Privonor.Authentication auth) {
        return new Config(ConfigWithoutIntegration.Common.getDefault(), Config.Integration.forPrivonor(auth),
                ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault());
    }

    /**
     * These overloads fill in a default config and a purchases listener that ignores updates.
     */
    static BillingClient connected(final Context context, final Config.Integration.Privonor.Authentication auth) {
        return connected(context, config(auth));
    }

    static BillingClient connected(final Context context, final Config config) {
        return connected(context, config, (r, p) -> {});
    }

    static BillingClient connected(final Context context, final Config config, final PurchasesUpdatedListener listener) {
        final BillingClient client = BillingClient.newBuilder(context).setListener(listener).setConfig(config).build();
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(setup::set);
        // Fails the test at once if the connection does not answer OK, so no test runs against a
        // half-connected client.
        assertEquals(BillingClient.BillingResponseCode.OK, Await.value(setup).getResponseCode());
        return client;
    }

    private JSONArray requests(final String path) throws Exception {
        // Holds every request the server has recorded so far, in order. The loop keeps those whose
        // "path" matches exactly, so later index checks refer to the order of calls.
        final JSONArray all = standIn.server.getRequests();
        final JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").equals(path)) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    @Test
    public void jwtFromHostAndRefresher() throws Exception {
        final JWTRefresher refresher = new JWTRefresher();
        final Config.Integration.Privonor.Authentication auth = Config.Integration.Privonor.Authentication.forJWT(
                PROJECT, JWT.parse("header.first").getRight(), refresher);
        final BillingClient client = BillingClient.newBuilder(context).setListener((r, p) -> {}).setConfig(config(auth))
                .build();
        // The client is built but not connected yet: the answer is code 6 with no token, and the
        // client is not left unusable afterwards.
        final Answer early = token(client);
        assertEquals(6, early.code());
        assertNull(early.token);

        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(setup::set);
        Await.value(setup);
        final Answer first = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, first.code());
        assertEquals("header.first", first.value());
        assertEquals(BillingClient.ConnectionState.CONNECTED, client.getConnectionState());

        // Refreshing with an equal token changes nothing. After "header.second", every later call
        // and the store requests carry the new token.
        refresher.refresh(JWT.parse("header.first").getRight());
        assertEquals("header.first", token(client).value());
        refresher.refresh(JWT.parse("header.second").getRight());
        assertEquals("header.second", token(client).value());
        assertEquals("header.second", token(client).value());
        // The store calls carry the new token too.
        assertEquals(BillingClient.BillingResponseCode.OK,
                ProductDetailsTest.query(client, BillingClient.ProductType.INAPP, "xp_booster").result.getResponseCode());
        // Index 0 is the only items request made, by the product query just above.
        assertTrue(requests("/api/v2/project/1/items").getJSONObject(0).getJSONObject("headers").toString()
                .contains("Bearer header.second"));
        client.endConnection();
    }

    @Test
    public void autoJwtSignsInAndRenewsOnlyExpiredTokens() throws Exception {
        final BillingClient client = connected(context, Config.Integration.Privonor.Authentication.forAutoJWT(
                PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID,
                true));
        // Two callers during one sign-in share it.
        final AtomicReference<Answer> other = new AtomicReference<>();
        client.getAuthenticationToken((r, t) -> other.set(new Answer(r, t)));
        final Answer first = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, first.code());
        // Both callbacks receive the same value, which together with the count of 1 below shows
        // one shared sign-in.
        assertEquals(first.value(), Await.value(other).value());
        final JSONObject login = requests("/api/login/device/android").getJSONObject(0);
        assertEquals("projectId=" + LOGIN + "&with_logout=1", login.getString("query"));
        final String deviceId = new JSONObject(login.getString("body")).getString("device_id");
        // With RANDOM_UUID generation the device id sent is 16 characters long.
        assertEquals(16, deviceId.length());
        // The second call returns a token for the same subject without a new login: the count
        // stays at 1.
        assertEquals(StandInServer.subOf(first.value()), StandInServer.subOf(token(client).value()));
        assertEquals(1, requests("/api/login/device/android").length());

        // A token that expires at once is renewed by a new device login with the same identity on the next call.
        standIn.server.updateSettings(0L, null, null);
        client.endConnection();
        final BillingClient shortLived = connected(context, Config.Integration.Privonor.Authentication.forAutoJWT(
                PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID,
                false));
        assertEquals(BillingClient.BillingResponseCode.OK, token(shortLived).code());
        assertEquals(BillingClient.BillingResponseCode.OK, token(shortLived).code());
        final JSONArray logins = requests("/api/login/device/android");
        // One login from the first client plus two from shortLived: each of its calls finds the
        // token expired and logs in again.
        assertEquals(3, logins.length());
        // Logins 1 and 2 both come from shortLived, so an equal device_id shows renewal keeps the
        // generated identity.
        assertEquals(new JSONObject(logins.getJSONObject(1).getString("body")).getString("device_id"),
                new JSONObject(logins.getJSONObject(2).getString("body")).getString("device_id"));
        shortLived.endConnection();
    }

    @Test
    public void autoJwtWithNativeDeviceId() throws Exception {
        // With the native method, the ANDROID_ID from the secure settings is sent unchanged as
        // device_id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        final BillingClient client = connected(context, Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, LOGIN));
        assertEquals(BillingClient.BillingResponseCode.OK, token(client).code());
        assertEquals("a1b2c3d4e5f60718", new JSONObject(requests("/api/login/device/android").getJSONObject(0)
                .getString("body")).getString("device_id"));
        client.endConnection();

        // An ANDROID_ID shorter than 16 characters is no identity: an error result, and the next call tries again.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "short");
        final BillingClient bad = connected(context, Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, LOGIN));
        final Answer failed = token(bad);
        assertEquals(6, failed.code());
        assertTrue(failed.result.getDebugMessage().contains("Device ID is too short"));
        assertNull(failed.token);
        // Still 1: the too-short id is rejected before any request reaches the login endpoint.
        assertEquals(1, requests("/api/login/device/android").length());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Restoring a valid ANDROID_ID makes the same client succeed, so the earlier failure was
        // not cached.
        assertEquals(BillingClient.BillingResponseCode.OK, token(bad).code());
        bad.endConnection();
    }

    @Test
    public void oauth2ThroughXLogin() {
        final BillingClient client = connected(context,
                Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, LOGIN, CLIENT));
        final Answer first = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, first.code());
        assertEquals(XLogin.getToken(), first.value());
        assertEquals(first.value(), token(client).value());
        client.endConnection();
    }

    @Test
    public void socialSignInAndBadToken() throws Exception {
        final BillingClient client = connected(context, Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, LOGIN, LoginUtils.SocialProvider.GOOGLE, "google-access-token"));
        final Answer first = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, first.code());
        // The projectId query parameter carries the login UUID, not the numeric project id.
        assertEquals("projectId=" + LOGIN, requests("/api/social/google/login_with_token").getJSONObject(0)
                .getString("query"));
        assertEquals(first.value(), token(client).value());
        client.endConnection();

        final BillingClient bad = connected(context, Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, LOGIN, LoginUtils.SocialProvider.GOOGLE, ""));
        final Answer failed = token(bad);
        assertEquals(6, failed.code());
        assertNull(failed.token);
        // The failure is not kept: the next call signs in again.
        assertEquals(6, token(bad).code());
        // One login for the good client and one for each of the bad client's two failed calls.
        assertEquals(3, requests("/api/social/google/login_with_token").length());
        bad.endConnection();
    }

    @Test
    public void failedRenewalDoesNotStick() throws Exception {
        standIn.server.updateSettings(0L, null, null);
        final BillingClient client = connected(context, Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, LOGIN, LoginUtils.SocialProvider.TWITCH, "twitch-access-token"));
        assertEquals(BillingClient.BillingResponseCode.OK, token(client).code());
        // The expired token's renewal is refused: that caller gets the error, the next call signs in again.
        standIn.refuseRequests = true;
        assertEquals(6, token(client).code());
        standIn.refuseRequests = false;
        assertEquals(BillingClient.BillingResponseCode.OK, token(client).code());
        // Two recorded logins: the first sign-in and the one after refusal is lifted.
        assertEquals(2, requests("/api/social/twitch/login_with_token").length());
        client.endConnection();
    }

    @Test
    public void socialWithOAuth2SignsInAndResolvesExpiry() throws Exception {
        standIn.server.updateSettings(0L, null, null);
        final BillingClient client = connected(context, Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, LOGIN, CLIENT, LoginUtils.SocialProvider.BABKA, "babka-access-token"));
        final Answer first = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, first.code());
        assertEquals(1, requests("/api/oauth2/token").length());

        // Expired, no refresh token held and the embedded social token expired too: a new social login.
        final Answer relogin = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, relogin.code());
        // Two social login requests so far: the one behind the first sign-in and this new one. The
        // subject stays the same across the re-login.
        assertEquals(2, requests("/api/oauth2/social/babka/login_with_token").length());
        assertEquals(StandInServer.subOf(first.value()), StandInServer.subOf(relogin.value()));

        // Expired with a refresh token held by XLogin: refreshed through XLogin, no server login.
        XLogin.setTokenData(relogin.value(), "refresh-token", 1);
        final Answer refreshed = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, refreshed.code());
        assertEquals(XLogin.getToken(), refreshed.value());
        assertNotEquals(relogin.value(), refreshed.value());
        // Still 2, so the refresh went through XLogin and made no new social login on the server.
        assertEquals(2, requests("/api/oauth2/social/babka/login_with_token").length());
        client.endConnection();
    }
}
