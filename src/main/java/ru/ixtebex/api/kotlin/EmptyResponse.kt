/*
 * Jackson-mapped IResponse with content typed Any, binding the status, error, last_page and
 * content JSON fields to same-named properties.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

public data class EmptyResponse(
        @JsonProperty("status")
        override val status: ResponseStatus,

        @JsonProperty("error")
        override val error: Error?,

        @JsonProperty("last_page")
        override val last_page: Boolean?,

        @JsonProperty("content")
        override val content: Any?
): IResponse<Any>
