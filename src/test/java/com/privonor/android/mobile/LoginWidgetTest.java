/*
 * Drives the login widget flow end to end under Robolectric. Each test calls
 * LoginPrivonorWidget.start on a plain host activity. playWidget then opens the ProxyActivity the
 * host was asked to start and the LoginWidgetActivity that the proxy started for result, sets the
 * widget's result and delivers it back to the proxy, after which the callback's Either is awaited.
 * XLogin's held token data is shared by every test, so it is cleared around each one. The tests
 * check issued tokens with StandInServer.subOf and XLogin's getters, and exercise refreshToken
 * with and without a refresh token and with fallbackToStart.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.ui.LoginWidgetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Login through the widget (ProxyActivity + XLogin stand-in) and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class LoginWidgetTest {
    /**
     * getRight assumes both parses succeed. Tests derive locale and open-mode variants from these
     * fixed args with withLocale and withOpenMode.
     */
    private static final LoginPrivonorWidget.Args ARGS = new LoginPrivonorWidget.Args(
        LoginUuid.parse("0b6e4c3a-2f1d-4e5a-9c7b-1a2b3c4d5e6f").getRight(), OAuth2ClientId.parse(42).getRight());

    /**
     * Each test instance gets a new host activity, and its shadow records every activity the SDK
     * asks it to start.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs both before and after each test, so no test sees tokens that another left in XLogin,
     * whatever order JUnit picks.
     */
    @Before
    @After
    public void resetXLogin() {
        XLogin.setTokenData(null, null, 0);
    }

    /**
     * start reports through a callback, so the result is captured in an AtomicReference for
     * Await.value to read. It stays null while the flow still waits on the widget.
     */
    private static AtomicReference<Either<Error, LoginInfo>> start(final Context context, final LoginPrivonorWidget.Args args) {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        LoginPrivonorWidget.start(context, args, result::set);
        return result;
    }

    /** Opens the proxy the host started, then the widget the proxy started; finishes the widget with the given result. */
    private static Intent playWidget(final Activity host, final int resultCode, final Intent data) {
        // The proxy start may not be recorded at once, so wait until the host has a started intent
        // before popping it.
        Await.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        final Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        // setup runs the proxy through create, start and resume, and it starts the widget for
        // result during that, so the next line already finds the widget's intent.
        final ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        final ShadowActivity.IntentForResult forResult = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertEquals(LoginWidgetActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // Robolectric records every activity's starts in one list: take the widget's entry off it too.
        assertSame(forResult.intent, shadowOf(host).getNextStartedActivity());
        final LoginWidgetActivity widget = Robolectric.buildActivity(LoginWidgetActivity.class, forResult.intent).setup().get();
        // setResult then finish stand for the user completing the widget. The code and intent are
        // read back from the widget's shadow and passed to the proxy through receiveResult, which
        // is what completes the start callback.
        widget.setResult(resultCode, data);
        widget.finish();
        shadowOf(proxy.get()).receiveResult(forResult.intent, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
        // Returns the widget's launch intent so callers can check the extras the SDK put on it.
        return forResult.intent;
    }

    @Test
    public void widgetLoginGivesNewTokens() {
        final AtomicReference<Either<Error, LoginInfo>> result = start(host, ARGS.withLocale(LocaleInfo.parse("de", "DE").getRight()));
        // The EXTRA_SUB value on the result becomes the token's subject, which subOf reads back
        // from the token string below.
        final Intent widget = playWidget(host, Activity.RESULT_OK, new Intent().putExtra(LoginWidgetActivity.EXTRA_SUB, "alice"));
        // The de/DE locale passed in the args must reach the widget as the single string "de_DE".
        assertEquals("de_DE", widget.getStringExtra(LoginWidgetActivity.EXTRA_LOCALE));
        final LoginInfo info = Await.value(result).getRight();
        assertEquals("alice", StandInServer.subOf(info.getToken().getValue().toString()));
        // A widget login stores the token, its expiry in epoch seconds and the refresh token in
        // XLogin, matching what the LoginInfo carries.
        assertEquals(XLogin.getToken(), info.getToken().getValue().toString());
        assertEquals((long) XLogin.getTokenExpireTime(), info.getToken().getValue().getCustomExpiryTime().get().toEpochSecs());
        assertEquals(XLogin.getRefreshToken(), info.getRefreshToken().get().getValue().toString());

        // Silent mode now returns the held token without opening anything.
        final LoginInfo silent = Await.value(start(host, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Silent))).getRight();
        assertEquals(info.getToken().getValue().toString(), silent.getToken().getValue().toString());
        // Null proves that silent mode asked the host to start no activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void widgetStartFailures() {
        final AtomicReference<Either<Error, LoginInfo>> canceled = start(host, ARGS);
        playWidget(host, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED maps to the canceled error and leaves XLogin without a token.
        assertEquals("Authentication using the widget has been canceled.", Await.value(canceled).getLeft().message);
        assertNull(XLogin.getToken());

        final AtomicReference<Either<Error, LoginInfo>> failed = start(host, ARGS);
        // Any other code, here RESULT_FIRST_USER whose value 1 shows in the message, is reported
        // as a failure.
        playWidget(host, Activity.RESULT_FIRST_USER, null);
        assertEquals("Authentication using the widget has failed (The login widget returned an unexpected result code 1).",
            Await.value(failed).getLeft().message);

        // The application context is not an Activity, so start fails before anything is opened.
        assertEquals("Failed to open the authentication widget due to the passed context not being a valid activity.",
            Await.value(start(RuntimeEnvironment.getApplication(), ARGS)).getLeft().message);
        // The canceled and failed logins stored no token, so silent mode has nothing to return.
        assertEquals("Were unable to login silently as no valid login information was present",
            Await.value(start(host, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Silent))).getLeft().message);

        // The proxy goes away without a result (e.g. destroyed).
        final AtomicReference<Either<Error, LoginInfo>> lost = start(host, ARGS);
        Await.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        // The proxy is destroyed right after setup, before any widget result arrives, which
        // produces the closed-unexpectedly error.
        Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup().destroy();
        assertEquals("Privonor Login activity closed unexpectedly.", Await.value(lost).getLeft().message);
    }

    @Test
    public void refreshTokenNeedsRefreshToken() {
        final AtomicReference<Either<Error, LoginInfo>> started = start(host, ARGS);
        playWidget(host, Activity.RESULT_OK, new Intent().putExtra(LoginWidgetActivity.EXTRA_SUB, "bob"));
        final LoginInfo first = Await.value(started).getRight();

        final AtomicReference<Either<Error, LoginInfo>> refreshed = new AtomicReference<>();
        // Debug logging is turned on and the log buffer emptied just before the refresh, so the
        // check below covers only what the refresh logged.
        Logger.init(LogLevel.DEBUG);
        ShadowLog.clear();
        // false disables fallbackToStart: a failed refresh reports its error instead of starting a
        // login.
        LoginPrivonorWidget.refreshToken(first, host, ARGS, false, refreshed::set);
        final LoginInfo second = Await.value(refreshed).getRight();
        // Even debug logging writes no token.
        final String token = first.getToken().getValue().toString();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        // A refresh replaces both the access token and the refresh token, while the subject stays
        // "bob".
        assertNotEquals(first.getToken().getValue().toString(), second.getToken().getValue().toString());
        assertNotEquals(first.getRefreshToken().get().getValue().toString(), second.getRefreshToken().get().getValue().toString());
        assertEquals("bob", StandInServer.subOf(second.getToken().getValue().toString()));

        // An info built from the token alone has no refresh token, which refreshToken rejects.
        final LoginInfo noRefresh = LoginInfo.create(second.getToken());
        final AtomicReference<Either<Error, LoginInfo>> failed = new AtomicReference<>();
        LoginPrivonorWidget.refreshToken(noRefresh, host, ARGS, false, failed::set);
        assertEquals("A valid refresh token is required to be able to refresh the login token",
            Await.value(failed).getLeft().message);

        // With fallbackToStart the failure runs start instead; silently, that returns the held token.
        final AtomicReference<Either<Error, LoginInfo>> fallback = new AtomicReference<>();
        LoginPrivonorWidget.refreshToken(noRefresh, host, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Silent), true, fallback::set);
        // The refresh fails, so start runs in silent mode and returns whatever token XLogin
        // currently holds, again without starting an activity.
        assertEquals(XLogin.getToken(), Await.value(fallback).getRight().getToken().getValue().toString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
