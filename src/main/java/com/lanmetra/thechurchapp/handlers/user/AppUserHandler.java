/*
 * Acts as a navigation handler whose command string selects one of three flows: start
 * authentication, log the user out, or exchange an authorization code with an auth provider and
 * then retry an action that was waiting on login. For a retry, navigate may copy
 * AuthManager.pendingAuthAction into AuthManager.retryAuthAction and register
 * RETRY_AUTH_ACTION_RECEIVER for "authProviderEvent" before calling exchangeToken. The receiver
 * later replays that stored action. The parcel methods must keep the same field order in both
 * directions, and the token getter and setter keep the field and the "sap_token" preference in
 * step.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapter;
import com.lanmetra.util.EnvironmentLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.topBar.TopBarMenuManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.lanmetra.thechurchapp.R;

/**
 * Handler for authentication commands (authenticate, log out, retry auth action).
 * Provides methods to retrieve and manage the SAP token of the logged in user.
 */
public class AppUserHandler extends NavigationHandler {
    /**
     * Broadcast event for the user has logged out of the app.
     */
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_TAG = "AppUserHandlerEvent";
    /**
     * Parcelable creator built by NavigationHandler.NavigationCreator, used when this handler is
     * rebuilt from a parcel.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationCreator();

    public static final String COMMAND_AUTHENTICATE = "authenticate";
    private static final String COMMAND_LOGOUT = "logOut";
    private static final String COMMAND_RETRYAUTHACTION = "retryAuthAction";

    /**
     * In-memory copy of the "sap_token" preference; getSapToken fills it lazily and setSapToken
     * writes it through.
     */
    private String sapToken;

    @Expose(serialize = false)
    private String updateUrl;

    @Expose
    public String code;

    @Expose
    public List<Setting> settings;

    /**
     * Stays null unless set; readFromParcel also turns an empty list back into null.
     */
    @Expose
    private List<String> filteredLoginAuthProviderIds = null;

    /**
     * Uses a plain GsonBuilder, so the SettingTypeAdapter factory added in createBaseGsonBuilder
     * is not registered for this parse.
     */
    public static AppUserHandler createWithJson(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, AppUserHandler.class);
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        // Adds the Setting adapter factory to the base builder so Setting values go through
        // SettingTypeAdapter.
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }

    /**
     * @return the sap token
     */
    public String getSapToken() {
        // Preferences are read only while the field is null or empty. After setSapToken("abc") the
        // field is "abc" and no read happens; if the key is absent the field keeps its empty
        // value.
        if (StringUtils.isEmpty(sapToken)) {
            SharedPreferences prefs = TheChurchApp.getAppPreferences();
            if (prefs.contains("sap_token")) {
                sapToken = prefs.getString("sap_token", null);
            }
        }

        return sapToken;
    }

    @Override
    public void navigate(final Context context, int failureMessageId, final int intentFlags) {
        // Handle 'authenticate' commands
        if (AppUserHandler.COMMAND_AUTHENTICATE.equals(command)) {
            // Authentication starts only when an auth provider id is set; otherwise the command
            // does nothing.
            if (StringUtils.isNotEmpty(authProviderId)) {
                authenticateWithFilteredLoginProviderIds(filteredLoginAuthProviderIds, true);
            }
        } else if (AppUserHandler.COMMAND_LOGOUT.equals(command)) {
            // Handle 'logout' commands
            Intent intent = new Intent(EVENT_LOGOUT);
            // The access token is read before logoutAll clears the sessions. Any exception in this
            // call chain is swallowed, so logout still proceeds and the broadcast is sent without
            // the extra.
            try {
                intent.putExtra("accessToken", EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getCredentials().getAccessToken());
            } catch (Exception e) {

            }
            //clear all session
            EnvironmentLoader.shared.getStackManager().logoutAll();

            // Notify listeners that the user has logged out
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
            // Listeners receive EVENT_LOGOUT after the sessions are already cleared, with the old
            // access token attached if it was captured.
            bm.sendBroadcast(intent);

            TopBarMenuManager.clearMenu(0);

            Toast.makeText(TheChurchApp.getCurrentContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();

            // Navigate to home
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext());

        } else if (AppUserHandler.COMMAND_RETRYAUTHACTION.equals(command) && authProviderId != null) {
            // The provider is looked up on the current stack; if it is null, the retry command
            // does nothing at all.
            AuthProvider authProvider = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);
            if (authProvider != null) {
                // Store the pending auth action within the auth manager to be retried when authentication finishes.
                // Only done when within the main activity.
                if (context instanceof MainActivity
                        && StringUtils.isNotEmpty(AuthManager.pendingAuthAction)) {
                    // The action is copied into the retry slot before the receiver is registered,
                    // so the receiver finds it when the provider finishes.
                    AuthManager.retryAuthAction = AuthManager.pendingAuthAction;
                    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
                    IntentFilter filter = new IntentFilter("authProviderEvent");
                    bm.registerReceiver(RETRY_AUTH_ACTION_RECEIVER, filter);
                }
                // Set the current authentication provider if none is set yet
                if (!StringUtils.isNotEmpty(EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().authProviderId)) {
                    // Runs only when the manager's provider id is empty, so an id that is already
                    // set is never overwritten.
                    EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().authProviderId = this.authProviderId;
                }
                // The code is sent as a form pair; code "xyz" gives "code=xyz", and a null code
                // gives "code=null".
                String token = String.format("code=%s", this.code);
                authProvider.exchangeToken(token, source);
            }
        }
    }

    /**
     * Per-instance receiver, registered only in the retry branch of navigate; it unregisters
     * itself once it handles a matching event.
     */
    private BroadcastReceiver RETRY_AUTH_ACTION_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthProvider authProvider = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);
            // A missing hash code defaults to -1. Only an event whose hash code equals this
            // provider's hashCode and whose type is FINISHED is handled; any other event leaves
            // the receiver registered.
            int hashCode = intent.getIntExtra("hash_code", -1);

            // Only handle finished events of the same auth provider
            if (authProvider != null && authProvider.hashCode() == hashCode
                    && (AuthProvider.EventType) intent.getSerializableExtra("eventType") == AuthProvider.EventType.FINISHED) {
                // Unregister broadcast receiver
                LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(RETRY_AUTH_ACTION_RECEIVER);

                // If the auth finished successfully, retry the pending action
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    ActionHandler pendingHandler = null;
                    try {
                        // The stored action is wrapped in brackets before parsing. A parse failure
                        // leaves the handler null, so nothing navigates, but retryAuthAction is
                        // still cleared afterwards.
                        pendingHandler = ActionHandler.CreateHandler(String.format("[%s]", AuthManager.retryAuthAction));
                    } catch (Exception ex) {
                    }
                    // Only NavigationHandler results are replayed, using the context the broadcast
                    // was delivered with.
                    if (pendingHandler != null && pendingHandler instanceof NavigationHandler) {
                        ((NavigationHandler) pendingHandler).navigate(context);
                    }
                }
                // Reset the pending auth action
                AuthManager.retryAuthAction = null;
            }
        }
    };

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        // Reads happen in exactly the order writeToParcel writes them: base fields, command,
        // provider ids, settings JSON, updateUrl.
        this.command = source.readString();
        List<String> authProviderIds = new ArrayList<>();
        source.readStringList(authProviderIds);
        // Both a null list (written as a negative count) and an empty list come back empty here,
        // and both are stored as null.
        this.filteredLoginAuthProviderIds = authProviderIds.size() > 0 ? authProviderIds : null;

        String settingsJson = source.readString();
        GsonBuilder builder = this.createGsonBuilder();
        Gson gson = builder.create();
        Type type = new TypeToken<List<Setting>>() {
        }.getType();
        // Settings are parsed with the builder that has the Setting adapter; a written "null"
        // gives back a null list.
        this.settings = gson.fromJson(settingsJson, type);

        this.updateUrl = source.readString();
    }

    /**
     * @param sapToken the sap token to set
     */
    public void setSapToken(String sapToken) {
        // A null or empty token removes the preference key instead of storing an empty value.
        this.sapToken = sapToken;

        // Save token to shared preferences
        SharedPreferences prefs = TheChurchApp.getAppPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (StringUtils.isNotEmpty(this.sapToken)) {
            editor.putString("sap_token", this.sapToken);
        } else {
            editor.remove("sap_token");
        }
        // commit writes synchronously, so getSapToken on a new instance sees the new value at
        // once.
        editor.commit();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must match the read order in readFromParcel; adding a field means adding it at the same
        // position on both sides.
        dest.writeString(this.command);
        dest.writeStringList(this.filteredLoginAuthProviderIds);

        GsonBuilder builder = this.createGsonBuilder();
        Gson gson = builder.create();
        // Settings are written as one JSON string because the list holds Setting objects handled
        // by the custom adapter.
        dest.writeString(gson.toJson(this.settings));

        dest.writeString(this.updateUrl);
    }
}
