/*
 * Maps Content, Version and Image to and from org.json objects. contentFromJson reads required
 * keys with get calls, which throw JSONException when a key is missing. It reads optional keys
 * behind has or isNull checks and hands each nested version and image to versionFromJson and
 * imageFromJson. The toJson extensions write the matching shape back. Nested maps are keyed by the
 * lower-cased enum constant names, so both directions must keep the same key spelling.
 */
package ru.ixtebex.api.kotlin

import java.util.Date

import org.json.JSONObject

public fun contentFromJson(jsonObject: JSONObject) : Content {

    val id = jsonObject.getInt("id")
    // Absent, null or false all give false.
    val purchased = jsonObject.has("purchased") && !jsonObject.isNull("purchased") && jsonObject.getBoolean("purchased")
    val name = jsonObject.getString("name")
    val availableDateTime = if (jsonObject.has("available_date_time")) jsonObject.getString("available_date_time") else null
    val artist = jsonObject.getString("artist")
    // toJson leaves out a null text, which reads back as "".
    val text = if (jsonObject.isNull("text")) "" else jsonObject.getString("text")
    val previewUrl = jsonObject.getString("preview_url")
    val timeToProlongLong = if (jsonObject.has("time_to_prolong") && !jsonObject.isNull("time_to_prolong")) jsonObject.getLong("time_to_prolong") else null
    // Seconds become milliseconds in Long arithmetic, so 1700 gives Date(1700000).
    val timeToProlong = timeToProlongLong?.let { Date(it*1000) }
    val jsonVersions = jsonObject.getJSONObject("versions")
    val versionMap = hashMapOf<Monetization, Version>()
    // Walks the enum constants, not the JSON keys, so unknown keys are ignored and missing ones
    // are simply absent from the map.
    for (key in Monetization.values()) {
        val keyName = key.toString().lowercase()
        if (jsonVersions.has(keyName)) {
            val jsonVersion = jsonVersions.getJSONObject(keyName)
            val version = versionFromJson(jsonVersion)
            versionMap[key] = version
        }
    }
    val imageMap = hashMapOf<ImageVersion, Image>()
    // isNull is also true when the key is absent, so a missing or null images object yields an
    // empty map.
    if (!jsonObject.isNull("images")) {
        val jsonImages = jsonObject.getJSONObject("images")
        for (key in ImageVersion.values()) {
            val keyName = key.toString().lowercase()
            if (jsonImages.has(keyName)) {
                val jsonImage = jsonImages.getJSONObject(keyName)
                val image = imageFromJson(jsonImage)
                imageMap[key] = image
            }
        }
    }
    return Content(id, versionMap, purchased, timeToProlong, name, availableDateTime, artist, text, previewUrl, imageMap)
}

public fun Content.toJson(): JSONObject {
    val jsonResult = JSONObject()
    jsonResult.put("id", id)
    jsonResult.put("purchased", purchased)
    jsonResult.put("name", name)
    jsonResult.put("artist", artist)
    jsonResult.put("text", text)
    jsonResult.put("preview_url", previewUrl)
    val jsonVersions = hashMapOf<String, JSONObject>()
    for (entry in versions.entries) {
        jsonVersions.put(entry.key.toString().lowercase(), entry.value.toJson())
    }
    // Wrapping a plain HashMap makes an empty versions map serialize as {} instead of being
    // dropped.
    jsonResult.put("versions", JSONObject(jsonVersions))
    val jsonImages = hashMapOf<String, JSONObject>()
    for (entry in imageMap.entries) {
        jsonImages.put(entry.key.toString().lowercase(), entry.value.toJson())
    }
    jsonResult.put("images", JSONObject(jsonImages))
    return jsonResult
}

public fun versionFromJson(jsonObject: JSONObject) : Version {
    val code = jsonObject.getString("code")
    val price = jsonObject.getInt("price")
    // Optional keys here are checked with has only, and each missing one becomes null in Version.
    val priceText = if (jsonObject.has("price_text")) jsonObject.getString("price_text") else null
    val currency = jsonObject.getString("currency")
    val bonusPrice: Int? = if (jsonObject.has("bonus_price")) jsonObject.getInt("bonus_price") else null
    val trialPeriod = if (jsonObject.has("trial_period")) jsonObject.getInt("trial_period") else null
    val duration = if (jsonObject.has("duration")) jsonObject.getInt("duration") else null
    return Version(code, price, currency, bonusPrice, trialPeriod, priceText, duration)
}

public fun Version.toJson(): JSONObject {
    val jsonResult = JSONObject()
    jsonResult.put("code", code)
    // A null priceText leaves price_text out, since org.json's put with a null value removes the
    // key.
    jsonResult.put("price_text", priceText)
    jsonResult.put("price", price)
    jsonResult.put("currency", currency)
    duration?.let { jsonResult.put("duration", it) }
    bonusPrice?.let { jsonResult.put("bonus_price", it) }
    trialPeriod?.let { jsonResult.put("trial_period", it) }
    return jsonResult
}

public fun imageFromJson(jsonObject: JSONObject) : Image {
    val url = jsonObject.getString("url")
    val jsonSize = jsonObject.getJSONArray("size")
    // The size array is read by position as [width, height]; fewer than two entries throws.
    val size = Size(jsonSize.getInt(0), jsonSize.getInt(1))
    return Image(url, size)
}

public fun Image.toJson(): JSONObject {
    val jsonResult = JSONObject()
    jsonResult.put("url", url)
    val jsonSize = org.json.JSONArray()
    // Indexed puts keep width at 0 and height at 1, the order imageFromJson expects.
    jsonSize.put(0, size.width)
    jsonSize.put(1, size.height)
    jsonResult.put("size", jsonSize)
    return jsonResult
}
