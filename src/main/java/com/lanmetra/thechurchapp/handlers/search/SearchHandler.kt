/*
 * Describes the search navigation target and the options it reads from the message JSON: which
 * domains to search and whether app and media search are on. getProps turns these options into a
 * "domains" string array for the React side. equals compares them on top of the base fields. The
 * parcel methods write and read them after the base class's data.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class SearchHandler : ReactNativeHandler()
{
    // message JSON
    @Expose var domains: List<String>? = null
    @Expose var appSearchEnabled = true
    @Expose var mediaSearchEnabled = true

    private var fragment: HandlerFragment? = null

    override fun getDefaultActivityClass(): Class<*> {
        return SearchActivity::class.java
    }

    override fun getFragment(): HandlerFragment {
        if (this.fragment == null) {
            this.fragment = SearchFragment(this)
        }
        return this.fragment!!
    }

    override fun resetFragment() {
        this.fragment = null
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        // With no explicit domains, the list is built from the two flags and stored, so later
        // calls reuse it. For example, appSearchEnabled true and mediaSearchEnabled false gives
        // ["apps"]; both false gives an empty list.
        if (this.domains == null) {
            val tempDomains = ArrayList<String>()
            if (this.appSearchEnabled)
                tempDomains.add("apps")
            if (this.mediaSearchEnabled)
                tempDomains.add("library")
            this.domains = tempDomains
        }

        if (this.domains != null)
            props.putStringArray("domains", this.domains!!.toTypedArray())

        return props
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun equals(other: ActionHandler): Boolean {
        if (!super.equals(other)) {
            return false
        }
        if (other !is SearchHandler) {
            return false
        }
        // Any difference in domains, including null against a list, makes the handlers unequal;
        // moduleCommand below is compared the same way.
        if (this.domains != other.domains) {
            if (this.domains == null || this.domains != other.domains) {
                return false
            }
        }
        if (appSearchEnabled != other.appSearchEnabled) {
            return false
        }
        if (mediaSearchEnabled != other.mediaSearchEnabled) {
            return false
        }

        if ( moduleCommand != other.moduleCommand) {
            if (this.moduleCommand == null || this.moduleCommand != other.moduleCommand) {
                return false
            }
        }

        return true
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        // Must stay in step with readFromParcel: the domains list first, then the app flag and the
        // media flag, each flag written as 1 or 0.
        out.writeStringList(this.domains)
        out.writeInt(if (this.appSearchEnabled) 1 else 0)
        out.writeInt(if (this.mediaSearchEnabled) 1 else 0)
    }

    override fun readFromParcel(source: Parcel) {
        super.readFromParcel(source)

        var domains = ArrayList<String>()
        source.readStringList(domains)
        // An empty or null domains list comes back as null, so getProps rebuilds it from the
        // flags. An empty list built when both flags were false therefore becomes null after a
        // round trip.
        this.domains = if (domains.size <= 0) null else domains

        this.appSearchEnabled = source.readInt() > 0
        this.mediaSearchEnabled = source.readInt() > 0
    }

    init {
        type = HandlerType.Search
        handlerName = JSON_VALUE
    }

    companion object {
        const val JSON_VALUE = "search"
    }
}
