/*
 * Holds a Jackson-deserialized reply carrying a status, an optional error, a paging flag and one
 * PlayRules value.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The singular rule JSON key fills content, unlike the list-valued rules key.
 */
data class ResponsePlayRule (
    @JsonProperty("status")
    override val status: ResponseStatus,

    @JsonProperty("error")
    override val error: Error?,

    @JsonProperty("last_page")
    override val last_page: Boolean?,

    @JsonProperty("rule")
    override val content: PlayRules?) : IResponse<PlayRules>
