package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.util.Date

import ru.ixtebex.api.kotlin.helper.DateDeserializer

/**
 * offer is true once the subscriber has accepted the offer.
 */
data class Offer(
        @JsonProperty("offer") val offer: Boolean,
        @JsonProperty("date") @JsonDeserialize(using = DateDeserializer::class) val date: Date?,
        @JsonProperty("service") val service: String?
)
