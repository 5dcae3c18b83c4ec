/*
 * Binds a JSON reply of default tone strings onto the shared IResponse fields.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The payload key default_tones, not content, fills the content property.
 */
data class ResponseDefaultTones(@JsonProperty("status") override val status: ResponseStatus,
                                @JsonProperty("error") override val error: Error?,
                                @JsonProperty("last_page") override val last_page: Boolean?,
                                @JsonProperty("default_tones") override val content: List<String>?) : IResponse<List<String>>
