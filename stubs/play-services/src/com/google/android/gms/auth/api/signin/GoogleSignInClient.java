package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Google Sign-In's {@code GoogleSignInClient} (play-services-auth). There is no account
 * picker here: the sign-in intent already carries the stand-in account (system property
 * {@code tca.google.account}, default member@example.org) and a fresh server auth code, and whoever
 * answers the activity result hands that intent back as its data. Only the members the app calls.
 */
public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
        if (options.requestEmail)
            intent.putExtra(EXTRA_EMAIL, System.getProperty("tca.google.account", "member@example.org"));
        if (options.serverClientId != null)
            intent.putExtra(EXTRA_SERVER_AUTH_CODE, "4/" + UUID.randomUUID());
        return intent;
    }

    /** Nothing stays signed in between sign-ins here, so this completes at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
