/*
 * Response read from JSON by Jackson, carrying a status, an optional error, a last-page flag and a
 * list of categories.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON key "categories" fills the content property that IResponse declares.
 */
data class ResponseCategory(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error")  override val error: Error?,
        @JsonProperty("last_page")  override val last_page: Boolean?,
        @JsonProperty("categories")  override val content: List<Category>?
) : IResponse<List<Category>>
