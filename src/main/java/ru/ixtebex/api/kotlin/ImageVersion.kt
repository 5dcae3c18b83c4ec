/*
 * Image size keys, written in JSON as default and big in lower case.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

enum class ImageVersion {
    @JsonProperty("default") DEFAULT,
    @JsonProperty("big") BIG
}
