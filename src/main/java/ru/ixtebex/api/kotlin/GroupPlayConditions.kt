package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * A caller group; code is the melody code it was made for.
 */
data class GroupPlayConditions(
        @JsonProperty("name") val name: String,
        @JsonProperty("msisdns") val msisdns: List<Long>?,
        @JsonProperty("id") val id: Long,
        @JsonProperty("code") val code: String?
) : Serializable
