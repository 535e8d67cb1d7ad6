/*
 * Tests that LoginUtils.loginWithSocialTokenAsync turns a Google access token into a LoginInfo in
 * two ways: directly, keyed by a LoginUuid, or through an OAuth2 code and token exchange, keyed by
 * an OAuth2ClientId. Every test runs against the local server that the StandIn rule starts. The
 * static login helpers turn the asynchronous callback into a plain return value. loginPaths reads
 * the server's request log, so each test can check which endpoints were called and in what order.
 * The error cases compare the message on the Left side of the Either.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Exchange a social provider's access token for a login (directly, or through an OAuth2 code and token). */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    /**
     * Both literals are expected to parse, and getRight unwraps the parsed value.
     */
    private static final LoginUuid LOGIN_UUID = LoginUuid.parse("0b6e4c3a-2f1d-4e5a-9c7b-1a2b3c4d5e6f").getRight();
    private static final OAuth2ClientId CLIENT_ID = OAuth2ClientId.parse(42).getRight();

    /**
     * JUnit applies the rule around each test method, so every test gets a new server with an
     * empty request log.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The two overloads differ only in the type of the third argument, which picks the direct
     * (LoginUuid) or the OAuth2 (OAuth2ClientId) form. result::set stores whatever the callback
     * delivers, and Await.value returns it.
     */
    private static Either<Error, LoginInfo> login(final String token, final LoginUuid loginUuid) {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        LoginUtils.loginWithSocialTokenAsync(LoginUtils.SocialProvider.GOOGLE, token, loginUuid, result::set);
        return Await.value(result);
    }

    private static Either<Error, LoginInfo> login(final String token, final OAuth2ClientId clientId) {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        LoginUtils.loginWithSocialTokenAsync(LoginUtils.SocialProvider.GOOGLE, token, clientId, result::set);
        return Await.value(result);
    }

    /**
     * Lists the path of every request the server recorded, in log order. optString yields an empty
     * string for an entry that has no path.
     */
    private List<String> loginPaths() {
        final JSONArray log = standIn.server.getRequests();
        final List<String> paths = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            paths.add(log.optJSONObject(i).optString("path"));
        }
        return paths;
    }

    @Test
    public void socialTokenGivesLogin() {
        final LoginInfo direct = login("google-access-1", LOGIN_UUID).getRight();
        final String directToken = direct.getToken().getValue().toString();
        // Only the OAuth2 form returns a refresh token and a custom expiry time on the access
        // token. The direct form has neither.
        assertFalse(direct.getRefreshToken().isPresent());

        final LoginInfo oauth2 = login("google-access-1", CLIENT_ID).getRight();
        assertTrue(oauth2.getRefreshToken().isPresent());
        assertTrue(oauth2.getToken().getValue().getCustomExpiryTime().isPresent());

        // Both forms log the same social identity in as the same stand-in user.
        final String sub = StandInServer.subOf(directToken);
        // Without this check, the equality below would also pass when neither token carries a sub.
        assertNotNull(sub);
        assertEquals(sub, StandInServer.subOf(oauth2.getToken().getValue().toString()));
        // The direct form makes one request. The OAuth2 form makes two: it first gets a code, then
        // exchanges it at the token endpoint.
        assertEquals(List.of("/api/social/google/login_with_token", "/api/oauth2/social/google/login_with_token",
            "/api/oauth2/token"), loginPaths());
    }

    @Test
    public void refusedTokenAndUnknownProviderGiveErrors() {
        // The stand-in refuses an empty access token (400 invalid_request).
        final String direct = login("", LOGIN_UUID).getLeft().message;
        // The prefix names the step that failed: "JWT" for the direct form and "code" for the
        // OAuth2 form. The server's error description follows it.
        assertTrue(direct, direct.startsWith("Failed to acquire the social token JWT (code=400)"));
        assertTrue(direct, direct.contains("access_token is required"));

        final String oauth2 = login("", CLIENT_ID).getLeft().message;
        assertTrue(oauth2, oauth2.startsWith("Failed to acquire the social token code (code=400)"));
        // The OAuth2 form stops after the failed code request, so /api/oauth2/token is never
        // called.
        assertEquals(List.of("/api/social/google/login_with_token", "/api/oauth2/social/google/login_with_token"), loginPaths());

        // parse reports an unknown name with the name in quotes. It matches known names regardless
        // of case, since "Google" gives GOOGLE.
        assertEquals("Unknown social provider 'myspace'", LoginUtils.SocialProvider.parse("myspace").getLeft().message);
        assertSame(LoginUtils.SocialProvider.GOOGLE, LoginUtils.SocialProvider.parse("Google").getRight());
    }
}
