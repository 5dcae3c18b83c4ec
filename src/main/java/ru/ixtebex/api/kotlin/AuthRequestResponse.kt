package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * content is the session token sent later as X-ACCESS-TOKEN.
 */
data class AuthRequestResponse(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("session_id") override val content: String?
) : IResponse<String>
