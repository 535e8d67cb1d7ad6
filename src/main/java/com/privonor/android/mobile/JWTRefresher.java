/*
 * Hands JWTs supplied by the app to the billing client through a cached sink. refresh submits into
 * the sink, and the client side reads from the same sink through getSink.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Lets an app push new JWTs to a client configured with {@link Config.Integration.Privonor.Authentication#forJWT}.
 * Tokens pushed before the client takes them are kept and delivered later.
 */
@AnyThread
public final class JWTRefresher {
    @NonNull
    private final CachedSinkWithPayload<JWT> sink = new CachedSinkWithPayload<>();

    public JWTRefresher() {
    }

    public void refresh(@NonNull final JWT jwt) {
        sink.submit(jwt);
    }

    @NonNull
    CachedSinkWithPayload<JWT> getSink() {
        return sink;
    }
}
