package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The server writes the names in lower case, as ContentJson.kt does.
 */
enum class Monetization {
    @JsonProperty("default") DEFAULT,
    @JsonProperty("try") TRY,
    @JsonProperty("bonus") BONUS
}
