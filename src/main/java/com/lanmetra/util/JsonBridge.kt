/*
 * Converts Gson JSON trees into React Native bridge maps and arrays. toWritableMap and
 * toWritableArray call each other for nested containers and pass scalars to putPrimitive or
 * pushPrimitive. Booleans and strings keep their type, an Int stays an int, and every other number
 * is widened to double. toBundle runs the same conversion and hands the map to Arguments.toBundle.
 */
package com.lanmetra.util

import android.os.Bundle
import com.facebook.react.ReactDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Bridges Gson JSON objects to React Native's [com.facebook.react.bridge.WritableMap]
 * and [com.facebook.react.bridge.WritableArray] types, preserving type fidelity
 * for primitives (string, number, boolean, null).
 */
abstract class JsonBridge {
    companion object JsonConverter {
        /** Converts [json] to a [Bundle] by way of a [WritableMap]. */
        fun toBundle(json: JsonObject): Bundle {
            // The !! throws a NullPointerException if Arguments.toBundle returns null.
            return Arguments.toBundle(toWritableMap(json))!!
        }

        fun toWritableMap(jsonObject: JsonObject): WritableMap {
            val writableMap: WritableMap = WritableNativeMap()

            // Each nested object or array is converted completely, depth first, before the next
            // key is read.
            for (key in jsonObject.keySet()) {
                val value = jsonObject.get(key)

                if (value is JsonObject) writableMap.putMap(key, toWritableMap(value))
                else if (value is JsonArray) writableMap.putArray(key, toWritableArray(value))
                else if (value is JsonPrimitive) putPrimitive(writableMap, key, value)
                else if (value is JsonNull) writableMap.putNull(key)
            }

            return writableMap
        }

        private fun toWritableArray(array: JsonArray): WritableArray {
            val writableArray: WritableArray = WritableNativeArray()

            // Element order is kept, and JSON null elements become bridge nulls, so positions do
            // not shift.
            for (item in array) {
                if (item is JsonObject) writableArray.pushMap(toWritableMap(item))
                else if (item is JsonArray) writableArray.pushArray(toWritableArray(item))
                else if (item is JsonPrimitive) pushPrimitive(writableArray, item)
                else if (item is JsonNull) writableArray.pushNull()
            }

            return writableArray
        }

        private fun putPrimitive(
            writableMap: WritableMap,
            key: String,
            primitive: JsonPrimitive
        ) {
            // The checks run in order: boolean, then number, then string; any other primitive
            // falls back to its toString text.
            when {
                primitive.isBoolean -> writableMap.putBoolean(key, primitive.asBoolean)
                primitive.isNumber -> {
                    // Only a Number that is really an Int uses putInt. A number Gson parsed from
                    // JSON text is usually a lazily parsed type, so 3 is stored as 3.0.
                    val num = primitive.asNumber
                    if (num is Int) writableMap.putInt(key, num)
                    else writableMap.putDouble(key, num.toDouble())
                }
                primitive.isString -> writableMap.putString(key, primitive.asString)
                else -> writableMap.putString(key, primitive.toString())
            }
        }

        private fun pushPrimitive(writableArray: WritableArray, primitive: JsonPrimitive) {
            // Follows the same rules as putPrimitive, appending at the array's next position.
            when {
                primitive.isBoolean -> writableArray.pushBoolean(primitive.asBoolean)
                primitive.isNumber -> {
                    val num = primitive.asNumber
                    if (num is Int) writableArray.pushInt(num)
                    else writableArray.pushDouble(num.toDouble())
                }
                primitive.isString -> writableArray.pushString(primitive.asString)
                else -> writableArray.pushString(primitive.toString())
            }
        }

        /** Calls [ReactDelegate.onHostPause] on [instance], ignoring any error it raises. */
        fun pauseQuietly(instance: ReactDelegate?) {
            // A null delegate does nothing, and any Exception or Error from onHostPause is caught
            // and dropped.
            if (instance != null) {
                try {
                    instance.onHostPause()
                } catch (e: Exception) {
                } catch (e: Error) {
                }
            }
        }
    }
}
