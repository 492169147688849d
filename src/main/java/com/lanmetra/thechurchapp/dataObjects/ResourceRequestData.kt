/*
 * Describes an access to a resource by its id, type and access time, and serializes itself to
 * JSON, writing only the @Expose fields.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter

import java.util.Date

class ResourceRequestData {

    /**
     * Set to the moment the object is built unless it is overwritten.
     */
    @JvmField
    @Expose
    @SerializedName("last_accessed_at")
    var lastAccessedAt = Date()

    @JvmField
    @Expose
    @SerializedName("resource_id")
    var resourceId: String? = null

    @JvmField
    @Expose
    var type: String? = null

    @JvmField
    @Expose
    var id: String? = null

    /**
     * Date fields go through DateTypeAdapter.FACTORY; the InstanceCreator hands back this same
     * object, which only matters when reading JSON.
     */
    private fun createGsonBuilder(): GsonBuilder {
        return GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
            .registerTypeAdapter(
                ResourceRequestData::class.java,
                InstanceCreator<ResourceRequestData> { this@ResourceRequestData })
    }

    fun toJson(): String {
        return createGsonBuilder().create().toJson(this)
    }
}
