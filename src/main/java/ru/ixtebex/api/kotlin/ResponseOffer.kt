/*
 * Holds a Jackson-deserialized reply carrying a status, an optional error, a paging flag and one
 * Offer.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The offer JSON key fills the shared content property.
 */
data class ResponseOffer (
    @JsonProperty("status")
    override val status: ResponseStatus,

    @JsonProperty("error")
    override val error: Error?,

    @JsonProperty("last_page")
    override val last_page: Boolean?,

    @JsonProperty("offer")
    override val content: Offer?) : IResponse<Offer>
