/*
 * Holds a JSON response whose groups array is bound to IResponse's content property, next to
 * status, error and last_page; only status is non-nullable.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class ResponseArrayGroupPlayConditions(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?, // optional
        @JsonProperty("last_page") override val last_page: Boolean?, // optional
        @JsonProperty("groups") override val content: List<GroupPlayConditions>?
) : IResponse<List<GroupPlayConditions>>
