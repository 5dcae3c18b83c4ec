/*
 * Response read from JSON by Jackson whose payload is a plain list of strings rather than
 * structured objects.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON key "default_content" fills content, which is typed as a list of strings for IResponse.
 */
data class ResponseDefaultPlayContent(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error")  override val error: Error?,
        @JsonProperty("last_page")  override val last_page: Boolean?,
        @JsonProperty("default_content")  override val content: List<String>?
) : IResponse<List<String>>
