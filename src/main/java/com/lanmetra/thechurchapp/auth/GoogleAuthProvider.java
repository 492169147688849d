/*
 * Signs in with the Google Sign-In SDK when serverClientId is set, and otherwise falls back to the
 * base provider's browser login. launchBrowserLogin stores the source, registers this object as
 * the activity's result listener, signs out, and then starts the sign-in activity with request
 * code 9001. handleActivityResult picks up that request code, and handleSignInResult posts
 * code=<server auth code> to the token URL through exchangeToken, whose result finishes the login.
 * Every failure it catches shows a toast and reports FINISHED as false.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

public class GoogleAuthProvider extends AuthProvider implements BaseActivity.ActivityResultListener
{
    /**
     * Source of the sign-in in flight, kept from launch until the activity result so that
     * exchangeToken receives it; cleared after each result.
     */
    private String pendingSource = null;

    private boolean hasServerClientId()
    {
        return StringUtils.isNotEmpty(this.serverClientId);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            // getResult throws ApiException when sign-in failed; any other exception reaches the
            // general catch below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String post = String.format("%s=%s", "code", account.getServerAuthCode());
            this.exchangeToken(post, this.pendingSource);
        }
        catch (ApiException e)
        {
            String guidance = "";

            // status code 10 points at a missing or misconfigured keystore hash
            if (e.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR)
                guidance = "The keystore hash is likely missing or misconfigured in GCP";

            Log.e("GoogleAuthProvider", String.format("signInResult:failed, message: \"%s\", code: %d, guidance: %s, references: %s and %s", e.getLocalizedMessage(), e.getStatusCode(), guidance, "https://developers.google.com/android/reference/com/google/android/gms/common/api/CommonStatusCodes.html", "https://developers.google.com/android/reference/com/google/android/gms/auth/api/signin/GoogleSignInStatusCodes"));

            // let the user know
            Context context = TheChurchApp.getAppContext();
            // The toast shows only when an application context exists, but the failure is reported
            // either way.
            if (context != null)
                Toast.makeText(context, String.format("Unable to login with Google. Error code: %s", e.getStatusCode()), Toast.LENGTH_LONG).show();
            this.finishLogin(false);
        }
        catch (Exception e)
        {
            Log.e("GoogleAuthProvider", "signInResult:failed, message:" + e.getLocalizedMessage());

            // let the user know
            Context context = TheChurchApp.getAppContext();
            if (context != null)
                Toast.makeText(context, "Unable to login with Google", Toast.LENGTH_LONG).show();
            this.finishLogin(false);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the request code used by launchBrowserLogin is handled, yet pendingSource is
        // cleared for every result; by then exchangeToken has already received its value.
        if (requestCode == 9001)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            this.handleSignInResult(task);
        }

        this.pendingSource = null;
        return false;
    }

    @Override
    public void launchBrowserLogin(Context context, String source)
    {
        // use the Google SDK only when a server client id is configured
        if (this.hasServerClientId())
        {
            // make sure we have a usable activity
            AppCompatActivity activity = null;
            // The sign-in activity must be started from an AppCompatActivity; any other context
            // returns without starting a flow.
            if (context instanceof AppCompatActivity)
                activity = (AppCompatActivity) context;
            if (activity == null)
                return;

            this.pendingSource = source;

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestServerAuthCode(this.serverClientId).build();

            // register for the sign-in activity result
            try
            {
                ((BaseActivity) context).setActivityResultListener(this);
            }
            catch (Exception e)
            {
                // A context that is not a BaseActivity fails the cast, so the flow is dropped and
                // reported as failed.
                this.pendingSource = null;
                Log.d("GoogleAuthProvider", e.getLocalizedMessage());
                this.finishLogin(false);
                return;
            }
            GoogleSignInClient gsic = GoogleSignIn.getClient(context, gso);
            final Intent signInIntent = gsic.getSignInIntent();

            // Sign-in starts only once the sign-out task completes, whether it succeeded or
            // failed, so it always follows the attempt to clear the cached account.
            Task result = gsic.signOut();
            result.addOnCompleteListener(new OnCompleteListener()
            {
                @Override
                public void onComplete(Task task)
                {
                    ((AppCompatActivity) context).startActivityForResult(signInIntent, 9001);
                }
            });
            return;
        }

        // default behavior
        super.launchBrowserLogin(context, source);
    }
}
