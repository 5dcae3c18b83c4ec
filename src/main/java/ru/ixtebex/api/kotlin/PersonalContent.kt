/*
 * Jackson model of a personal tone: id and code are required, while the preview, renewal date,
 * price text and period may be null; time_to_prolong is read as seconds since the epoch.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.util.Date

import ru.ixtebex.api.kotlin.helper.DateDeserializer

/**
 * A tone the subscriber uploaded; it has no name, artist or images.
 */
data class PersonalContent(
        @JsonProperty("id") val id: Int,
        @JsonProperty("code") val code: String,
        @JsonProperty("preview_url") val previewUrl: String?,
        @JsonProperty("time_to_prolong") @JsonDeserialize(using = DateDeserializer::class) val timeToProlong: Date?,
        @JsonProperty("price_text") val priceText: String?,
        @JsonProperty("tarification_period") val tarificationPeriod: Int?
) {
    /**
     * Always null, as this type carries no images.
     */
    fun getIconImageUrl(): String? = null
}
