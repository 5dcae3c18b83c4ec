package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The server writes the names in lower case, as Content_serializer does.
 */
enum class Monetization {
    @JsonProperty("default") DEFAULT,
    @JsonProperty("try") TRY,
    @JsonProperty("bonus") BONUS
}
