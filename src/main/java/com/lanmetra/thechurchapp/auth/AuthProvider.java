/*
 * Describes one login provider loaded from JSON and runs its login flows, keeping its credentials
 * in the default shared preferences under a key built from its id. login chooses between the
 * anonymous path, which picks or asks for an enabled provider, and the sap token path, which posts
 * the token to the token URL through exchangeToken. A successful exchange hands the parsed
 * credentials to the current stack's auth manager, while each failure ends in broadcastFinished,
 * which sends a local FINISHED event and clears the static inProgress flag shared by all
 * providers. getCredentials loads lazily, and updateCredentials merges new values, derives the
 * Authorization header and saves.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.EnvironmentLoader;
import com.lanmetra.util.StringMatcher;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import http.HttpCallback;
import http.HttpHeader;
import http.HttpUrlOptions;

public class AuthProvider
{
    /**
     * Shared by every provider instance: login returns at once while it is true, and only
     * broadcastFinished and the empty sap token case in loginWithSapToken set it back to false, so
     * every path that starts a flow has to end in one of them.
     */
    public static boolean inProgress = false;

    /**
     * Sent as the eventType extra of authProviderEvent broadcasts: broadcastFinished sends
     * FINISHED and broadcastLoading sends LOADING.
     */
    public enum EventType
    {
        NONE,
        FINISHED,
        LOADING
    }

    protected boolean selected = false;

    @Expose
    @SerializedName("authproviderid")
    public String authProviderId;

    @Expose
    @SerializedName("auth_url")
    public String authUrl;

    @Expose
    @SerializedName("token_url")
    public String tokenUrl;

    @Expose
    @SerializedName("auth_handler")
    public String authHandler;

    /**
     * Hosts that isUriAllowed accepts; a null or empty list lets any non-null URI through, even
     * one without a host.
     */
    @Expose
    @SerializedName("content_domain")
    public List<String> contentDomains;

    @Expose
    @SerializedName("basic_auth_creds")
    public String basicAuthCreds;

    @Expose
    @SerializedName("basic_auth_host")
    public String basicAuthHost;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("login_title")
    public String loginTitle;

    @Expose
    @SerializedName("enable_login")
    public boolean enableLogin;

    @Expose
    @SerializedName("server_client_id")
    public String serverClientId;

    @Expose
    @SerializedName("icon")
    public String icon;

    @Expose
    @SerializedName("color")
    public String color;

    @Expose
    @SerializedName("preferred")
    public boolean preferred;

    /**
     * Cached credentials, also left out of provider JSON; null until loadCredentials finds saved
     * JSON or a setter creates an object.
     */
    public Credentials credentials = null;

    /**
     * Reads the JSON that saveCredentials writes under the same AuthProvider_<id> key, so both key
     * formats must stay identical. With nothing saved, credentials stays null and the next
     * getCredentials call reads the preferences again.
     */
    private void loadCredentials()
    {
        // load saved credentials, if available
        String key = String.format("AuthProvider_%s", this.authProviderId);
        String credsJson = TheChurchApp.getDefaultPreferences().getString(key, null);
        if (StringUtils.isNotEmpty(credsJson))
        {
            if (this.credentials == null)
                this.credentials = new Credentials();
            this.credentials.parse(credsJson);
        }
    }

    /**
     * Scans the credential headers for the first one named exactly Authorization, with case
     * counting, and returns its value; null when there are no credentials or no such header.
     */
    public String getAuthorizationValue()
    {
        if (this.getHeaders() != null)
        {
            for (HttpHeader header : this.getHeaders())
                if (header.getName().equals("Authorization"))
                    return header.getValue();
        }

        return null;
    }

    /**
     * Setting the field to null first makes saveCredentials remove the stored key instead of
     * writing a value.
     */
    public void clearCredentials()
    {
        this.credentials = null;
        this.saveCredentials();
    }

    public GsonBuilder getGsonBuilder()
    {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    /**
     * Appends source, defaulting to app, and root_app_key to authUrl, choosing ? or & by whether a
     * query already exists. Example: a/auth?x=1 with a null source becomes
     * a/auth?x=1&source=app&root_app_key=K, K being the base instance's appKey. A null or empty
     * authUrl is returned unchanged.
     */
    public String buildAuthUrl(String source)
    {
        String url = this.authUrl;
        if (!StringUtils.isNotEmpty(url))
            return url;

        // add source if necessary
        url = String.format("%s%s%s%s", url, url.contains("?") ? "&" : "?", "source=", StringUtils.isNotEmpty(source) ? source : "app");

        // add root_app_key
        url = String.format("%s%s%s", url, "&root_app_key=", EnvironmentLoader.shared.getStackManager().getBaseInstance().appKey);

        return url;
    }

    /**
     * Null when no credentials exist, even after the lazy load in getCredentials.
     */
    public List<HttpHeader> getHeaders()
    {
        Credentials creds = this.getCredentials();
        return (creds != null) ? creds.getHeaders() : null;
    }

    /**
     * Calls loadCredentials only while the field is null, so once it is set, later calls are
     * served from memory.
     */
    public Credentials getCredentials()
    {
        if (this.credentials == null)
            this.loadCredentials();

        return this.credentials;
    }

    /**
     * Same source handling as buildAuthUrl but without root_app_key: a/token becomes
     * a/token?source=app.
     */
    public String buildTokenUrl(String source)
    {
        String url = this.tokenUrl;
        if (!StringUtils.isNotEmpty(url))
            return url;

        // add source if necessary
        url = String.format("%s%s%s%s", url, url.contains("?") ? "&" : "?", "source=", StringUtils.isNotEmpty(source) ? source : "app");

        return url;
    }

    /**
     * False for a null URI and true whenever contentDomains is null or empty; otherwise the URI
     * must have a host that matches at least one non-null entry.
     */
    public boolean isUriAllowed(Uri uri)
    {
        if (uri == null)
            return false;

        if (this.contentDomains == null || this.contentDomains.isEmpty())
            return true;
        else
        {
            // check for host
            String host = uri.getHost();
            if (host == null)
                return false;
            for (String domain : this.contentDomains)
                if (domain != null && hostMatchesDomain(host, domain))
                    return true;
        }

        return false;
    }

    private static boolean hostMatchesDomain(String host, String domain)
    {
        if (domain.isEmpty() || domain.startsWith("."))
            return host.endsWith(domain);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * If parseUri returns null, the null check in isUriAllowed makes the answer false.
     */
    public boolean isUrlAllowed(String url)
    {
        Uri uri = StringUtils.parseUri("AuthProvider", url);
        return isUriAllowed(uri);
    }

    /**
     * Reads the sap token from the current application instance; with none, it clears inProgress
     * without broadcasting FINISHED. Otherwise it posts sap_token=<token>, plus &sapid=<id> when
     * the current stack's auth manager has one, so a token abc and id 7 give
     * sap_token=abc&sapid=7.
     */
    public void loginWithSapToken(String source)
    {
        String sapToken = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
        if (!StringUtils.isNotEmpty(sapToken))
        {
            AuthProvider.inProgress = false;
            return;
        }

        String post = String.format("%s=%s", "sap_token", sapToken);
        String sapId = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().sapId;
        if (StringUtils.isNotEmpty(sapId))
            post = String.format("%s&sapid=%s", post, sapId);

        // now exchange the sap token for a jwt token
        this.exchangeToken(post, source);
    }

    /**
     * Posts the form body to the token url. An empty token url finishes the login as failed
     * without a LOADING broadcast. UTF-8 is supported on every Java platform, so the encoding
     * catch is not normally reached.
     */
    public void exchangeToken(String post, String source)
    {
        String tokenUrl = this.buildTokenUrl(source);
        if (!StringUtils.isNotEmpty(tokenUrl))
        {
            this.finishLogin(false);
            return;
        }

        HttpUrlOptions options = new HttpUrlOptions();
        options.useCache = false;
        options.contentType = "application/x-www-form-urlencoded";
        options.method = "POST";
        try
        {
            options.body = post.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            this.finishLogin(false);
            return;
        }

        // Sent only after both early exits, so listeners see LOADING just for requests that are
        // actually issued.
        this.broadcastLoading();

        EnvironmentLoader.createDownloader(new HttpCallback()
        {
            @Override
            public void onResponse(byte[] responseBytes, int responseCode, Map<String, List<String>> httpHeaders, boolean cacheHit, boolean notModified)
            {
                boolean success = false;
                Credentials creds = new Credentials();
                // Success needs HTTP 200, a body and a parse that returns true; any other status,
                // a null body or an unparseable token is reported as failure through finishLogin.
                if (responseCode == HttpURLConnection.HTTP_OK && responseBytes != null)
                {
                    String token = new String(responseBytes);
                    if (creds.parse(token))
                        success = true;
                }

                // On success the credentials go to the current stack's auth manager, tagged
                // token_exchange; this provider sends no FINISHED broadcast on that branch itself.
                if (success)
                    EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().completeLogin(AuthProvider.this.authProviderId, creds, "token_exchange", null);
                else
                    AuthProvider.this.finishLogin(false);
            }

            @Override
            public void onTextResponse(String response)
            {
                // The text reply is URL-decoded before parsing; it only updates and saves this
                // provider's credentials when the parse succeeds, and it sends no FINISHED event.
                response = UriHelper.decode(response);

                Credentials creds = new Credentials();
                if (creds.parse(response))
                    AuthProvider.this.updateCredentials(creds);
            }
        }).download(tokenUrl, null, options);
    }

    /**
     * Always reports the source as app, since it passes null.
     */
    public void finishLogin(boolean success)
    {
        this.broadcastFinished(success, null);
    }

    /**
     * Clears inProgress before sending, then posts a local authProviderEvent with FINISHED,
     * success, source (app when null) and this instance's hashCode, so the event can be matched to
     * the provider that sent it.
     */
    public void broadcastFinished(boolean success, String source)
    {
        AuthProvider.inProgress = false;

        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthProvider.EventType.FINISHED);
        intent.putExtra("success", success);
        intent.putExtra("source", source != null ? source : "app");
        intent.putExtra("hash_code", this.hashCode());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Carries only the event type, with no success, source or hash_code extras.
     */
    public void broadcastLoading()
    {
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthProvider.EventType.LOADING);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Returns true when a login is already running or a flow was started. Returns false, after
     * reporting failure, on the non-anonymous path with no sap token and on the anonymous path
     * with no enabled provider.
     */
    public boolean login(String sapId, List<String> authIdList, boolean isAnonymous, String source, ApplicationInstance appInstance)
    {
        // Claims the shared flag before anything else; a second call during a running flow gets
        // true without starting anything.
        if (AuthProvider.inProgress)
            return true;
        else
            AuthProvider.inProgress = true;

        String sapToken = appInstance.getAppUser().getSapToken();
        // Anonymous path: a handler holds this provider's id, the requested ids and sapId, and it
        // narrows them to enabled providers.
        if (isAnonymous)
        {
            ReactPlatformBridge.registerAuthReceiver(this.authProviderId);

            AuthLoginHandler loginHandler = new AuthLoginHandler();
            loginHandler.authProviderId = this.authProviderId;
            loginHandler.authProviderIds = authIdList;
            loginHandler.sapId = sapId;

            // fall back to all enabled providers if none of the requested ones are
            List<AuthProvider> authProviders = loginHandler.getEnabledProviders();
            if (authProviders.size() <= 0)
            {
                loginHandler.authProviderIds = null;
                authProviders = loginHandler.getEnabledProviders();
            }

            // more than 1 provider, must choose
            if (authProviders.size() > 1)
            {
                // Prefers the current activity for the chooser and falls back to the application
                // context; inProgress stays set until the chosen flow finishes.
                Context context = TheChurchApp.getCurrentActivity();
                if (context == null)
                    context = TheChurchApp.getAppContext();
                loginHandler.navigate(context);
                return true;
            }

            // only 1 auth provider, just login
            if (authProviders.size() > 0)
            {
                // The single provider is marked selected and started through appInstance's auth
                // manager, which gets this provider's id as the requesting id along with the
                // chosen provider object.
                authProviders.get(0).selected = true;
                appInstance.getAuthManager().startLogin(TheChurchApp.getCurrentActivity(), loginHandler.authProviderId, loginHandler.sapId, source, authProviders.get(0));
            }
            else
            {
                this.finishLogin(false);
                return false;
            }

            return true;
        }

        // Non-anonymous path: it needs a sap token on appInstance, and the auth manager adopts
        // this provider's id only when it has none, so an id set earlier wins. loginWithSapToken
        // then reads the token again from the current instance.
        if (StringUtils.isNotEmpty(sapToken))
        {
            if (StringUtils.isEmpty(appInstance.getAuthManager().authProviderId))
                appInstance.getAuthManager().authProviderId = this.authProviderId;
            this.loginWithSapToken(source);
            return true;
        }
        else
        {
            this.finishLogin(false);
            return false;
        }
    }

    /**
     * Writes the credentials JSON under AuthProvider_<id>, or removes the key when credentials is
     * null; commit writes synchronously, so the value is stored before this returns.
     */
    public void saveCredentials()
    {
        String key = String.format("AuthProvider_%s", this.authProviderId);
        String val = (this.credentials != null) ? this.credentials.toJson() : null;

        // save the auth creds in the default prefs
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        if (val != null)
            editor.putString(key, val);
        else
            editor.remove(key);
        editor.commit();
    }

    /**
     * Goes through getCredentials so that saved credentials are loaded before the header is set on
     * them; the change stays in memory until saveCredentials runs.
     */
    public void setAuthorizationHeader(String authHeader)
    {
        if (this.getCredentials() == null)
            this.credentials = new Credentials();
        this.credentials.authorizationHeader = authHeader;
    }

    /**
     * A null argument returns the held credentials unchanged and saves nothing. Otherwise the
     * incoming values are fed through their JSON into the held object, and the sap token is pushed
     * to the current app user. A Bearer token type yields the header, so an accessToken abc gives
     * Bearer abc. The result is then saved and returned.
     */
    public Credentials updateCredentials(Credentials creds)
    {
        if (creds == null)
            return this.credentials;

        String json = creds.toJson();
        if (StringUtils.isNotEmpty(json) && this.getCredentials() == null)
            this.credentials = new Credentials();
        this.credentials.parse(json);

        String sapToken = creds.sapToken;
        if (StringUtils.isNotEmpty(sapToken))
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);

        String accessToken = creds.accessToken;
        if (StringUtils.isNotEmpty(accessToken) && StringMatcher.matches(creds.tokenType, "Bearer"))
            this.setAuthorizationHeader(String.format("%s %s", "Bearer", accessToken));

        this.saveCredentials();
        return this.credentials;
    }

    /**
     * Opens the auth URL through AuthBrowserHandler, and a null auth URL gives the handler a null
     * contentUri; GoogleAuthProvider overrides this method.
     */
    public void launchBrowserLogin(Context context, String source)
    {
        AuthBrowserHandler loginHandler = new AuthBrowserHandler();
        loginHandler.authProviderId = this.authProviderId;
        String url = this.buildAuthUrl(source);
        loginHandler.contentUri = (url != null) ? Uri.parse(url) : null;
        loginHandler.source = source;
        loginHandler.navigate(context);
    }
}
