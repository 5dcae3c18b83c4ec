/*
 * One purchase option of a content item: code, price and currency are required, while bonus price,
 * trial period, price text and duration may be null.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class Version(
        @JsonProperty("code") val code: String,
        @JsonProperty("price") val price: Int,
        @JsonProperty("currency") val currency: String,
        @JsonProperty("bonus_price") val bonusPrice: Int?,
        @JsonProperty("trial_period") val trialPeriod: Int?,
        @JsonProperty("price_text") val priceText: String?,
        @JsonProperty("duration") val duration: Int?
) : Serializable
