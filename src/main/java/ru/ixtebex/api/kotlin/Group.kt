/*
 * Named caller group, with its msisdns held as numbers.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class Group(
        @JsonProperty("name") val name: String,
        @JsonProperty("msisdns") val msisdns: List<Long>
)
