/*
 * Keeps the app's stack of ApplicationInstance objects in a list, bottom entry first, with an
 * index to the current one. getCurrent fills an empty stack on demand and repairs a bad index.
 * findOrCreateInstance pushes new entries. setCurrentInstance, removeCurrentInstance and popUntil
 * take entries off the top. In sub-app mode, or when the base is a container app, the entry at
 * index 1 serves as the sub app. saveStack keeps a snapshot that restoreSavedStack later rebuilds
 * above the base. logoutAll clears cookies first and only then wipes web storage and each
 * instance's sign-in.
 */
package com.lanmetra.util

import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import java.lang.reflect.Type

open class AppStackManager {

    /**
     * Index 0 is the base instance. Entries are nullable, but every read here unwraps them with
     * !!.
     */
    private val instances = ArrayList<ApplicationInstance?>()
    /**
     * -1 means no instance has been chosen yet. getCurrent resets any out-of-range value to the
     * top entry.
     */
    private var currentIndex = -1
    /**
     * Null until the first saveStack. After a restore it is cleared, not set back to null.
     */
    private var savedStack: ArrayList<ApplicationInstance?>? = null

    fun getCurrent() : ApplicationInstance {

        // On an empty stack this creates a first instance with a fixed key, so getCurrent always
        // has an entry to return.
        if (instances.size == 0){
            val firstInstance = EnvironmentLoader.createInstance("B67BBS")
            instances.add(firstInstance)
        }
        // Example: removing the only entry leaves currentIndex at -1. The next call creates a new
        // first instance and sets the index to 0.
        if (currentIndex < 0 || currentIndex > instances.size - 1){
            currentIndex = instances.size - 1
        }
        return instances[currentIndex]!!
    }

    fun getSubAppOrCurrent() : ApplicationInstance {
        // Index 1 is the first instance pushed above the base. With one entry, this falls back to
        // ApplicationInstance's own current instance.
        return if (ApiConfig.getIsSubAppMode() && instances.size > 1) {
            instances[1]!!
        } else {
            ApplicationInstance.getCurrentInstance()
        }
    }

    /**
     * The instance whose sign-in applies: the current one when it has auth providers, else the base
     * instance in its place.
     */
    fun resolveActiveInstance() : ApplicationInstance {
        val current = getCurrent()
        // hasItems receives null when the current instance has no authManager.
        return if (StringUtils.hasItems(current.authManager?.providers)) {
            current
        } else {
            getBaseInstance()
        }
    }

    open fun getRootOrSubApp() : ApplicationInstance {
        // Unlike getSubAppOrRoot, this also chooses index 1 when the base instance is a container
        // app.
        return if ((ApiConfig.getIsSubAppMode() || getBaseInstance().isContainerApp) && instances.size > 1) {
            instances[1]!!
        } else {
            ApplicationInstance.getRootInstance()
        }
    }

    fun getSubAppOrRoot() : ApplicationInstance {
        return if (ApiConfig.getIsSubAppMode() && instances.size > 1) {
            instances[1]!!
        } else {
            ApplicationInstance.getRootInstance()
        }
    }

    /**
     * Walks down from the top and removes each entry until it finds this exact object. For [A, B,
     * C] with B, C is removed and currentIndex becomes 1. If value is not on the stack, every
     * entry is removed, currentIndex is left as it was, and nothing is broadcast.
     */
    fun setCurrentInstance(value: ApplicationInstance) {
        var foundInstance: ApplicationInstance? = null
        // remove all instances after the given instance
        for (i in instances.size - 1 downTo 0){
            val instance = instances[i]
            if (instance === value){
                foundInstance = instance
                currentIndex = i
                break
            }
            instances.removeAt(i)
        }

        if (foundInstance != null) {
            Log.d("AppStackManager", String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", foundInstance.appKey, foundInstance.isSubApp))
            // The car's media browser reloads its tree for the active app key
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(Intent("ActiveAppKeyChanged"))
        }
    }

    /**
     * createInstance builds instances from this class by reflection, so any class returned here
     * needs a public constructor taking a single String.
     */
    open val instanceType: Type
    get() = ApplicationInstance::class.java

    fun findOrCreateInstance(appKey: String) : ApplicationInstance {
        // Searches from the top, so with duplicate keys the most recent one is returned. Matching
        // ignores case.
        for (i in instances.size - 1 downTo 0){
            val instance = instances[i]
            if(instance?.appKey.equals(appKey, ignoreCase = true)){
                return instance!!
            }
        }

        val newInstance = EnvironmentLoader.createInstance(appKey)
        // Pushed on top, but currentIndex does not move; callers that want this instance current
        // must still call setCurrentInstance.
        instances.add(newInstance)
        return newInstance
    }

    fun getInstanceCount(): Int {
        return instances.size
    }

    /**
     * Second from the top of the list, not the entry below currentIndex. Null with zero or one
     * entries.
     */
    val previousInstance : ApplicationInstance?  get(){
        if (instances.size <= 1){
            return null
        }
        return instances[instances.size - 2]
    }

    fun getBaseInstance() : ApplicationInstance {
        // With zero or one entries, the base is whatever getCurrent returns, creating the first
        // instance if needed.
        return if (instances.size > 1){
            instances[0]!!
        } else {
            getCurrent()
        }
    }

    fun popUntil(instance: ApplicationInstance) {
        // Matches by identity. Each pass removes the entry at currentIndex, then getCurrent may
        // move the index back to the top.
        while (getCurrent() !== instance){
            removeCurrentInstance()
        }
    }

    fun removeCurrentInstance(): ApplicationInstance? {
        // Removes at currentIndex, which need not be the top entry. The entry below it becomes
        // current. Returns null when no index is set.
        if (currentIndex >= 0){
            val removed = instances[currentIndex]
            Log.d("AppStackManager", "Removing instance " + removed?.appKey)
            instances.removeAt(currentIndex)
            currentIndex--
            return removed
        }
        return null
    }

    fun saveStack() {
        // Saving an empty stack leaves any earlier snapshot untouched.
        if (instances.size > 0){
            if (savedStack == null){
                savedStack = java.util.ArrayList()
            }
            savedStack!!.clear()

            // Stores the same instance references, so the snapshot holds live objects, not copies.
            for (instance in instances){
                savedStack!!.add(instance)
            }
        }
    }

    fun restoreSavedStack() {
        if (savedStack != null && savedStack!!.size > 0){
            // Trims back to the base and then re-adds the snapshot from index 1 on. This assumes
            // index 0 of the snapshot is that same base. Example: saved [A, B, C] with stack [A,
            // D] gives D removed, then [A, B, C] with C current.
            popUntil(getBaseInstance())
            if (savedStack!!.size > 1){
                val savedCount = savedStack!!.size
                for (i in 1 until savedCount) {
                    val instance = savedStack!![i]
                    instances.add(instance)
                }
            }
            currentIndex = instances.size - 1
            // Emptied so that a second call does nothing until saveStack runs again.
            clearSavedStack()

            if (ApiConfig.getIsSubAppMode() && getCurrent() === ApplicationInstance.getRootInstance()) {
                // in subapp mode, we dont want to show the app root
                TheChurchApp.getCurrentActivity().finish()
            } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                (TheChurchApp.getCurrentActivity() as MainActivity).showInstance(getCurrent())
            }
        }
    }

    fun clearSavedStack() {
        if (savedStack != null){
            savedStack!!.clear()
        }
    }

    fun logoutAll() {
        val cookieManager = CookieManager.getInstance()
        // Cookie removal reports back through the callback. Web storage and credentials are
        // cleared only then, on the instances list as it is at that moment.
        cookieManager.removeAllCookies { success -> clearAllSessions(instances, success) }
    }

    companion object AppStackCompanion {
        /**
         * Lives in the companion, so the stack is passed in. For each instance it drops the token,
         * then clears every provider's credentials before calling finishLogin(false).
         */
        private fun clearAllSessions(instances: ArrayList<ApplicationInstance?>, success: Boolean?) {
            val webStorage = WebStorage.getInstance()
            webStorage!!.deleteAllData()
            for (inst in instances) {
                inst!!.getAppUser().setSapToken(null)
                if (inst.authManager?.providers != null) {
                    for (provider in inst.authManager!!.providers) {
                        provider.clearCredentials()
                        provider.finishLogin(false)
                    }
                }
            }
        }
    }

    fun containsAppKey(appKey: String?): Boolean {
        // A null key is never on the stack. Matching ignores case.
        if (appKey == null){
            return false
        }
        for (inst in instances) {
            if (inst!!.appKey.equals(appKey, ignoreCase = true)) {
                return true
            }
        }
        return false
    }


}
