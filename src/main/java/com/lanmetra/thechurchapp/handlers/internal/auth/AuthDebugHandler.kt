/*
 * Applies debug tokens from the JSON "tokens" object when navigated to, instead of opening a
 * screen. A guest token is stored in the shared environment. A sap token is sent to React as a
 * set_token module command. An access token updates the matching auth provider's credentials and
 * is also sent to React. Whenever tokens are present, the default provider's login is then
 * finished.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.auth.Credentials
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.EnvironmentLoader
import com.lanmetra.util.StringUtils

class AuthDebugHandler : NavigationHandler() {
    /**
     * When Gson maps this handler, the field is read from the "tokens" key.
     */
    @SerializedName("tokens")
    @Expose
    var customTokens: JsonObject? = null

    override fun navigate(context: Context, failureMessageId: Int, intentFlags: Int) {
        this.activateTokens(context)
    }

    private fun activateTokens(context: Context) {
        if (this.customTokens == null) {
            // Without tokens, nothing is set and finishLogin is not called either.
            return
        }

        // Set Guest Token
        if (this.customTokens?.has("guest_token") == true) {
            val guestToken = StringUtils.getJsonString(this.customTokens!!, "guest_token")
            EnvironmentLoader.shared.guestToken = guestToken
        }

        // Set Sap token
        if (this.customTokens?.has("sap_token") == true) {
            val sapToken = StringUtils.getJsonString(this.customTokens!!, "sap_token")
            // React receives a nested bundle: "moduleCommand" holding the command name, the
            // resource and the value.
            val reactMessage = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "set_token")
            moduleCommand.putString("resource", "sap_token")
            moduleCommand.putString("value", sapToken)
            reactMessage.putBundle("moduleCommand", moduleCommand)

            ReactPlatformBridge.showCommonModule(context, reactMessage)
        }

        // Set auth provider token
        if (this.customTokens?.has("access_token") == true
                && this.authProviderId != null) {
            // The provider lookup tries the current stack instance first and falls back to the
            // base instance. If both return null, the safe calls below skip the credential steps,
            // but the React message is still sent.
            var authService = EnvironmentLoader.shared.stackManager.getCurrent().authManager.getAuthProvider(authProviderId)
            if (authService == null) {
                authService = EnvironmentLoader.shared.stackManager.getBaseInstance().authManager.getAuthProvider(authProviderId)
            }

            val access_token = StringUtils.getJsonString(this.customTokens!!, "access_token")
            // When getJsonString yields null, stored credentials are cleared instead of saved.
            if (access_token != null) {
                val credentials = Credentials()
                credentials.accessToken = access_token
                // Only the token and the Bearer type are assigned on this fresh Credentials
                // object.
                credentials.tokenType = "Bearer"

                authService?.updateCredentials(credentials)

                authService?.saveCredentials()
            } else {
                authService?.clearCredentials()
            }

            val reactMessage = Bundle()
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "set_token")
            moduleCommand.putString("authProviderId", authProviderId)
            moduleCommand.putString("resource", "access_token")
            // The value may be null here, in the same case where the credentials were cleared
            // above.
            moduleCommand.putString("value", access_token)
            reactMessage.putBundle("moduleCommand", moduleCommand)

            ReactPlatformBridge.showCommonModule(context, reactMessage)
        }

        // Finish login
        var authService = EnvironmentLoader.shared.stackManager.getCurrent().authManager.getDefaultProvider()
        // The same current-then-base fallback is used for the default provider, and
        // finishLogin(true) runs after all the token steps.
        if (authService == null) {
            authService = EnvironmentLoader.shared.stackManager.getBaseInstance().authManager.getDefaultProvider()
        }
        authService?.finishLogin(true)
    }
}
