/*
 * Jackson model for content of no known kind: only code is required, every other field may be
 * null, and time_to_prolong is read as seconds since the epoch.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.util.Date

import ru.ixtebex.api.kotlin.helper.DateDeserializer

/**
 * Unlike Version, price and currency are nullable here.
 */
data class UnknownContent(
        @JsonProperty("code") val code: String,
        @JsonProperty("preview_url") val previewUrl: String?,
        @JsonProperty("name") val name: String?,
        @JsonProperty("artist") val artist: String?,
        @JsonProperty("time_to_prolong") @JsonDeserialize(using = DateDeserializer::class) val timeToProlong: Date?,
        @JsonProperty("price") val price: Int?,
        @JsonProperty("currency") val currency: String?,
        @JsonProperty("price_text") val priceText: String?,
        @JsonProperty("tarification_period") val tarificationPeriod: Int?
)
