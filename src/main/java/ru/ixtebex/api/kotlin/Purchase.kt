/*
 * Carries just a purchase identifier, read from the JSON "uid" field.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class Purchase(
        @JsonProperty("uid") val uid: String
)
