// Stand-in (stubs/) for the login library: the opaque config XLogin.init takes (login project id, OAuth2 client id).
package com.privonor.android.login;

import androidx.annotation.Nullable;

public final class LoginConfig {

    @Nullable private final String projectId;
    private final int oauthClientId;

    private LoginConfig(@Nullable final String projectId, final int oauthClientId) {
        this.projectId = projectId;
        this.oauthClientId = oauthClientId;
    }

    public static final class OauthBuilder {

        @Nullable private String projectId;
        private int oauthClientId;

        public OauthBuilder() {}

        public OauthBuilder setProjectId(@Nullable final String projectId) {
            this.projectId = projectId;
            return this;
        }

        public OauthBuilder setOauthClientId(final int oauthClientId) {
            this.oauthClientId = oauthClientId;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(projectId, oauthClientId);
        }
    }
}
