/*
 * Jackson-bound reply that maps JSON keys onto the IResponse fields and carries a string as its
 * content.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * present_request_id is extra to IResponse and may be null.
 */
data class ResponsePresent(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("present_request_id") val present_request_id: Int?,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("content") override val content: String?
): IResponse<String>
