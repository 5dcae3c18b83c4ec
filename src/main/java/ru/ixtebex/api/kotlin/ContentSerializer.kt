/*
 * Converts Content to and from org.json objects by delegating to toJson and contentFromJson.
 */
package ru.ixtebex.api.kotlin

import org.json.JSONException
import org.json.JSONObject

class ContentSerializer {
    @Throws(JSONException::class)
    fun toJson(content: Content) =  content.toJson()

    @Throws(JSONException::class)
    fun fromJson(jsonObject: JSONObject) = contentFromJson(jsonObject)
}
