/*
 * Holds a Jackson-deserialized reply whose content is a list of PlayRules, alongside a status, an
 * optional error and a paging flag.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The rules JSON key fills content; error, last_page and content are nullable, but status is not.
 */
data class ResponsePlayRules (
        @JsonProperty("status")
        override val status: ResponseStatus,

        @JsonProperty("error")
        override val error: Error?,

        @JsonProperty("last_page")
        override val last_page: Boolean?,

        @JsonProperty("rules")
        override val content: List<PlayRules>?) : IResponse<List<PlayRules>>
