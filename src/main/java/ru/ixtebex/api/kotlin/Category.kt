/*
 * Catalogue category read from JSON; name is required, and icon_url and image_url may be null.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class Category(
        @JsonProperty("name") val name: String,
        @JsonProperty("icon_url") val iconUrl: String?,
        @JsonProperty("image_url") val imageUrl: String?
)
