// Stand-in (stubs/) for the login library's XLogin: keeps the tokens in memory and mints unsigned JWT-shaped tokens
// (base64url(header).base64url({sub, exp, jti}).) itself; never calls a server.
package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.callback.AuthViaDeviceIdCallback;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;
import com.privonor.android.login.ui.LoginWidgetActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class XLogin {

    private static final long TOKEN_LIFETIME_SECS = 3600;
    private static final int RC_LOGIN_WIDGET = 0x4C57;
    private static final String WIDGET_USER = "widget-user";
    private static final String PROCESS_DEVICE_ID = UUID.randomUUID().toString();

    @Nullable private static Context context;
    @Nullable private static LoginConfig config;
    @Nullable private static String token;
    @Nullable private static String refreshToken;
    @Nullable private static Long expireTime;
    @Nullable private static String subject;

    private XLogin() {}

    public static synchronized void init(@NonNull final Context context, @NonNull final LoginConfig config) {
        XLogin.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        XLogin.config = config;
    }

    /**
     * The extra argument is ignored, and onError is never called. onSuccess runs on the calling
     * thread before this method returns. The token's subject is derived from ANDROID_ID, or from a
     * random per-process id when ANDROID_ID is unavailable.
     */
    public static void authenticateViaDeviceId(@NonNull final AuthViaDeviceIdCallback callback, @Nullable final String extra) {
        mint(deviceSubject());
        callback.onSuccess();
    }

    @Nullable
    public static synchronized String getToken() {
        return token;
    }

    @Nullable
    public static synchronized Long getTokenExpireTime() {
        return expireTime;
    }

    @Nullable
    public static synchronized String getRefreshToken() {
        return refreshToken;
    }

    /**
     * This stub accepts any non-empty refresh token without checking its value or the expiry time,
     * and simply mints a new token for the held subject. A login library's refresh instead
     * exchanges the refresh token with its server. When setTokenData stored a token whose payload
     * has no sub, the device subject is used in its place.
     */
    public static void refreshToken(@NonNull final RefreshTokenCallback callback) {
        final String sub;
        synchronized (XLogin.class) {
            if (!canRefreshToken()) {
                sub = null;
            } else {
                sub = subject != null ? subject : deviceSubject();
            }
        }
        if (sub == null) {
            callback.onError(null, "No refresh token is held");
            return;
        }
        mint(sub);
        callback.onSuccess();
    }

    public static synchronized void setTokenData(@Nullable final String accessToken, @Nullable final String refreshToken, final long expiryEpochSecs) {
        if (accessToken == null) {
            XLogin.token = null;
            XLogin.refreshToken = null;
            XLogin.expireTime = null;
            XLogin.subject = null;
            return;
        }
        XLogin.token = accessToken;
        XLogin.refreshToken = refreshToken;
        XLogin.expireTime = expiryEpochSecs;
        XLogin.subject = subjectOf(accessToken);
    }

    public static synchronized boolean canRefreshToken() {
        return refreshToken != null && !refreshToken.isEmpty();
    }

    public static void startAuthWithPrivonorWidget(
        @NonNull final Activity activity,
        @NonNull final StartPrivonorWidgetAuthCallback callback,
        @Nullable final String locale
    ) {
        try {
            activity.startActivityForResult(
                new Intent(activity, LoginWidgetActivity.class).putExtra(LoginWidgetActivity.EXTRA_LOCALE, locale),
                RC_LOGIN_WIDGET);
        } catch (final Exception e) {
            callback.onError(e, "Failed to start the login widget: " + e.getMessage());
            return;
        }
        callback.onAuthStarted();
    }

    public static void finishAuthWithPrivonorWidget(
        @NonNull final Activity activity,
        final int requestCode,
        final int resultCode,
        @Nullable final Intent data,
        @NonNull final FinishPrivonorWidgetAuthCallback callback
    ) {
        if (resultCode == Activity.RESULT_OK) {
            final String sub = data != null ? data.getStringExtra(LoginWidgetActivity.EXTRA_SUB) : null;
            mint(sub != null && !sub.isEmpty() ? sub : WIDGET_USER);
            callback.onAuthSuccess();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onAuthCancelled();
        } else {
            callback.onAuthError(null, "The login widget returned an unexpected result code " + resultCode);
        }
    }

    private static synchronized void mint(@NonNull final String sub) {
        final long exp = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECS;
        token = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
            + base64Url("{\"sub\":" + JSONObject.quote(sub) + ",\"exp\":" + exp
                + ",\"jti\":\"" + UUID.randomUUID() + "\"}") + ".";
        refreshToken = UUID.randomUUID().toString();
        expireTime = exp;
        subject = sub;
    }

    @NonNull
    private static synchronized String deviceSubject() {
        final String androidId = context != null
            ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            : null;
        final String deviceId = androidId != null && !androidId.isEmpty() ? androidId : PROCESS_DEVICE_ID;
        return UUID.nameUUIDFromBytes(("device:" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Nullable
    private static String subjectOf(@NonNull final String jwt) {
        try {
            final String[] parts = jwt.split("\\.");
            final byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            final String sub = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("sub");
            return sub.isEmpty() ? null : sub;
        } catch (final Exception e) {
            return null;
        }
    }

    @NonNull
    private static String base64Url(@NonNull final String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
