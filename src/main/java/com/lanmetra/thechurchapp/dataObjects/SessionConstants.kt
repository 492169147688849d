/*
 * Holds a session id read from the JSON key "sessionid"; fromJson uses a Gson that reads only
 * @Expose fields.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SessionConstants {

    @Expose
    @SerializedName("sessionid")
    var sessionId: String? = null

    companion object {
        @JvmStatic
        fun fromJson(json: String): SessionConstants {
            return GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson<SessionConstants>(json, SessionConstants::class.java)
        }
    }
}
