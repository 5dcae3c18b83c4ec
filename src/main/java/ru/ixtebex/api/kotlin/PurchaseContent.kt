/*
 * Wraps a Purchase as an IResponse bound from JSON.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON "purchase" field supplies content; error, last_page and content may be null.
 */
data class PurchaseContent(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("purchase") override val content: Purchase?
) : IResponse<Purchase>
