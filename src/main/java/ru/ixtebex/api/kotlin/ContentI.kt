/*
 * Base content model read by Jackson; images is keyed by ImageVersion, whose lower-case JSON names
 * pick each entry.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

open class ContentI(
        @JsonProperty("name") val name: String,
        @JsonProperty("artist") val artist: String,
        @JsonProperty("text") val text: String?,
        @JsonProperty("preview_url") val previewUrl: String,
        @JsonProperty("images") val imageMap: Map<ImageVersion, Image>) : Serializable {

    /**
     * Null when the map has no default entry.
     */
    fun getIconImageUrl(): String? = imageMap[ImageVersion.DEFAULT]?.url

    /**
     * Null when the map has no big entry.
     */
    fun getBigImageUrl(): String? = imageMap[ImageVersion.BIG]?.url
}
