/*
 * Response read from JSON by Jackson, carrying a status, an optional error, a last-page flag and a
 * list of Content items.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Here the JSON key "content" matches the property name, unlike in the category and default-play
 * responses.
 */
data class ResponseContent(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error")  override val error: Error?,
        @JsonProperty("last_page")  override val last_page: Boolean?,
        @JsonProperty("content")  override val content: List<Content>?
) : IResponse<List<Content>>
