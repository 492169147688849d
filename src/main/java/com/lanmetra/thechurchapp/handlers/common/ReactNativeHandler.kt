/*
 * Describes a navigation target rendered by React Native and builds the Bundle of launch props
 * that its fragment passes to the React root. getProps gathers app keys, tokens from the current
 * auth provider, theme and bar styles, and a one-shot module command, and it assigns a componentId
 * on its first call. loadData and the fragment's focus events later use that id through
 * ReactPlatformBridge to reach the live component. Subclasses adjust the behavior through open
 * hooks for the activity class, the default bar style, the event key and token authorization.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.os.Bundle
import android.os.Parcel

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.ReactModalFragmentHostActivity
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.EnvironmentLoader
import com.lanmetra.util.JsonBridge

import java.util.UUID

open class ReactNativeHandler : NavigationHandler() {
    /**
     * Consumed by getProps: it is converted into the props once and then cleared, so a second
     * getProps call sends no command.
     */
    @Expose
    @SerializedName("moduleCommand")
    var moduleCommand: JsonObject? = null

    @Expose
    var leftNavButtonStyle: String? = null

    /**
     * Set from an open hook, so a subclass override decides the starting value.
     */
    @Expose
    var onScrollTopBarStyle: BarStyle? = getDefaultOnScrollTopBarStyle()

    @Expose
    var nativeEventKey: String? = getDefaultNativeEventKey()

    /**
     * Identifies the mounted React component for reload and focus events; it stays null until
     * getProps or readFromParcel sets it.
     */
    var componentId: String? = null

    /**
     * Kit modal presentation always uses the modal host activity and ignores any subclass default;
     * every other style uses getDefaultActivityClass.
     */
    override fun getTargetActivityClass(): Class<*>? {
        return if (presentationStyle == PresentationMode.KITMODAL) {
            ReactModalFragmentHostActivity::class.java
        } else {
            getDefaultActivityClass()
        }
    }

    open fun getDefaultActivityClass(): Class<*>? {
        return ReactFullscreenFragmentActivity::class.java
    }

    open fun getDefaultOnScrollTopBarStyle(): BarStyle {
        return BarStyle.DEFAULT
    }

    open fun getProps(): Bundle {
        val options = Bundle()
        val url = this.feedUri

        options.putString("url", if (url != null) url.toString() else null)
        options.putString(
            "appKey",
            ApplicationInstance.getCurrentInstance().appKey
        )
        options.putString(
            "rootAppKey",
            ApplicationInstance.getRootInstance().appKey
        )
        options.putString(
            "screenshotAppKey",
            ApiConfig.screenshotAppKey()
        )

        // Looked up by authProviderId, which may be null; when no provider is found, tokenUrl and
        // accessToken are put as null.
        val provider = EnvironmentLoader.shared.stackManager.getCurrent()
            .getAuthManager().getAuthProvider(
                authProviderId
            )

        options.putString("tokenUrl", if (provider != null) provider.tokenUrl else null)
        options.putString("authProviderId", authProviderId)

        // Tokens are exposed only when the provider allows the feed URI, or when a subclass
        // overrides this check.
        if (isContentDomainAuthorized()) {
            options.putString(
                "accessToken",
                if (provider != null) provider.authorizationValue else null
            )
            options.putString(
                "sapToken",
                ApplicationInstance.getCurrentInstance().getAppUser().sapToken
            )
        } else {
            options.putString("accessToken", null)
            options.putString("sapToken", null)
        }

        options.putString(
            "guestToken",
            ApplicationInstance.getCurrentInstance().getGuestToken()
        )

        options.putString(
            "loginWithPhoneSupportedCountriesUrl",
            ApplicationInstance.getCurrentInstance().getConstant("login_with_phone_supported_countries_url")
        )

        options.putString("nativeEventKey", this.nativeEventKey)
        // Generated once and kept, so repeated getProps calls and later events all refer to the
        // same component.
        if (componentId == null) {
            componentId = UUID.randomUUID().toString()
        }
        options.putString("componentId", componentId)
        options.putString("theme", theme)

        val palette =
            ApplicationInstance.getCurrentInstance().displayOptions
                .getPalette("brand")
        options.putString("brandColor", if (palette != null) palette.primary else null)
        // Gson turns the enum into its JSON string form, and getAsString returns that as plain
        // text.
        options.putString(
            "topBarStyle",
            GsonBuilder().create().toJsonTree(topBarStyle).getAsString()
        )

        options.putString("leftNavButtonStyle", this.leftNavButtonStyle)
        options.putString(
            "onScrollTopBarStyle",
            if (this.onScrollTopBarStyle != null) GsonBuilder().create().toJsonTree(this.onScrollTopBarStyle).getAsString() else null
        )
        options.putString(
            "presentationStyle",
            if (presentationStyle != null) GsonBuilder().create().toJsonTree(presentationStyle).getAsString() else null
        )

        val moduleCommand = this.moduleCommand
        // If the conversion fails, the command is left out of the props, but it is still cleared
        // afterwards.
        if (moduleCommand != null) {
            try {
                val converted = JsonBridge.toBundle(moduleCommand)

                options.putBundle("moduleCommand", converted)
            } catch (e: Exception) {
                // no-op
            }

            this.moduleCommand = null
        }

        val captchaConfig = ApplicationInstance.getCurrentInstance().captchaConfig
        // The config is round-tripped through its string form into a JsonObject so that JsonBridge
        // can turn it into a nested Bundle; any failure leaves captchaConfig out of the props.
        if (captchaConfig != null) {
            try {
                val json = captchaConfig.toString()
                val captchaConfigJson = GsonBuilder().create()
                    .fromJson(json, JsonObject::class.java)

                val converted = JsonBridge.toBundle(captchaConfigJson)
                options.putBundle("captchaConfig", converted)
            } catch (e: Exception) {
                // no-op
            }
        }

        return options
    }

    /**
     * True only when a provider exists for authProviderId and that provider allows the feed URI.
     */
    open fun isContentDomainAuthorized(): Boolean {
        val provider = EnvironmentLoader.shared.stackManager.getCurrent()
            .getAuthManager().getAuthProvider(
                authProviderId
            )

        return provider != null && provider.isUriAllowed(feedUri)
    }

    open fun getDefaultNativeEventKey(): String? {
        return null
    }

    override fun usesNativeAuthListeners(): Boolean {
        return false
    }

    /**
     * Ignores newModuleCommand. Without a componentId nothing is sent, but the state is still
     * marked complete and true is returned.
     */
    override fun loadData(newModuleCommand: String?): Boolean {
        val componentId = this.componentId
        if (componentId != null) {
            ReactPlatformBridge.sendReloadEvent(componentId, this.needsReloadInitialContent)
        }

        dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE

        return true
    }

    /**
     * Must read in exactly the order writeToParcel writes: nav button style, event key, component
     * id, bar style name, then the command JSON.
     */
    override fun readFromParcel(`in`: Parcel) {
        super.readFromParcel(`in`)

        leftNavButtonStyle = `in`.readString()
        nativeEventKey = `in`.readString()
        componentId = `in`.readString()
        onScrollTopBarStyle = BarStyle.valueOf(`in`.readString())

        try {
            this.moduleCommand = GsonBuilder().create()
                .fromJson<JsonObject?>(`in`.readString(), JsonObject::class.java)
        } catch (e: Exception) {
            // no-op
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeString(leftNavButtonStyle)
        out.writeString(nativeEventKey)
        out.writeString(componentId)
        // A null style is written as the default name, so valueOf gets a real constant when the
        // parcel is read.
        out.writeString(onScrollTopBarStyle?.name ?: getDefaultOnScrollTopBarStyle().name)

        try {
            out.writeString(GsonBuilder().create().toJson(this.moduleCommand))
        } catch (e: Exception) {
            // no-op
        }
    }
}
