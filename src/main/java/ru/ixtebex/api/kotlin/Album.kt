/*
 * Jackson model of an album read from the server: a code, a name, optional purchase and renewal
 * details, and its contents.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.util.Date

import ru.ixtebex.api.kotlin.helper.DateDeserializer

/**
 * time_to_prolong goes through DateDeserializer as seconds since the epoch, and each content
 * element is built as Content though the list is typed ContentI.
 */
data class Album(
        @JsonProperty("code") val code: String,
        @JsonProperty("name") val name: String,
        @JsonProperty("purchased") val purchased: Boolean?,
        @JsonProperty("time_to_prolong") @JsonDeserialize(using = DateDeserializer::class) val timeToProlong: Date?,
        @JsonProperty("price_text") val priceText: String?,
        @JsonProperty("tarification_period") val tarificationPeriod: Int?,
        @JsonProperty("content") @JsonDeserialize(contentAs = Content::class) val content: List<ContentI>
)
