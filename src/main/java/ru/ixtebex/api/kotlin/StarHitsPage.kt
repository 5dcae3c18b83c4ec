/*
 * Star hits page read from JSON: an optional description and images, and the items of the content
 * key, held in contents.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class StarHitsPage(
        @JsonProperty("description") val description: String?,
        @JsonProperty("banner_image_url") val bannerImageUrl: String?,
        @JsonProperty("image_url") val imageUrl: String?,
        @JsonProperty("content") val contents: List<Content>
)
