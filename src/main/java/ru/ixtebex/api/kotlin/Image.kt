/*
 * Pairs an image URL with its Size, both bound from JSON fields.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class Image(
        @JsonProperty("url") val url: String,
        @JsonProperty("size") val size: Size
) : Serializable
