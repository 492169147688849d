package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's {@code GoogleSignInOptions} (play-services-auth): what a sign-in asks
 * for. Only the members the app calls.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean requestEmail;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestEmail, String serverClientId) {
        this.requestEmail = requestEmail;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            this.requestEmail = true;
            return this;
        }

        /** The account's server auth code is then issued for this (web) client id. */
        public Builder requestServerAuthCode(String serverClientId) {
            // This takes any id, null included, whereas the real builder rejects an empty id or a
            // second, different one.
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, serverClientId);
        }
    }
}
