package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's {@code GoogleSignInAccount} (play-services-auth): the signed-in
 * account. Only the members the app calls.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    /**
     * Unlike the real account, this keeps only the email and the server auth code.
     */
    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    /** The one-time code the app's server exchanges for tokens; null unless the options asked for one. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
