/*
 * Runs a named test instead of opening a screen when navigated to. The name field, restored from
 * and written to the parcel after the superclass fields, picks a command bundle. That bundle is
 * handed to ReactPlatformBridge.showCommonModule.
 */
package com.lanmetra.thechurchapp.handlers.test

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ApplicationInstance

class TestHandler : NavigationHandler() {

    @Expose
    var name: String? = null

    override fun navigate(context: Context, failureMessageId: Int, intentFlags: Int) {
        // failureMessageId and intentFlags are ignored.
        runTest(context)
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // Read order must mirror writeToParcel: superclass fields first, then name.
        name = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(name)
    }

    private fun runTest(context: Context) {
        val name = this.name
        // A null name, or any name other than the two matched below, does nothing.
        if (name != null) {
            if (name == "sentry_crash") {
                // Both branches build an outer bundle whose "moduleCommand" bundle names the
                // "sentry" module. The crash case adds a true "crash" flag; the error case adds an
                // error string and the root instance's appKey.
                val event = Bundle()
                val moduleCommand = Bundle()
                moduleCommand.putString("name", "sentry")
                moduleCommand.putBoolean("crash", true)
                event.putBundle("moduleCommand", moduleCommand)
                ReactPlatformBridge.showCommonModule(context, event)
            } else if (name == "sentry_error") {
                val event = Bundle()
                val moduleCommand = Bundle()
                moduleCommand.putString("name", "sentry")
                moduleCommand.putString("error", "test_error")
                moduleCommand.putString("appKey", ApplicationInstance.getRootInstance().appKey)
                event.putBundle("moduleCommand", moduleCommand)
                ReactPlatformBridge.showCommonModule(context, event)
            }
        }
    }
}
