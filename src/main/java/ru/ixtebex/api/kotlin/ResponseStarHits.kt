/*
 * Jackson-bound reply whose IResponse content is a StarHitsPage read from the star_hits_page key.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field except status is nullable.
 */
data class ResponseStarHits(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("star_hits_page") override val content: StarHitsPage?
) : IResponse<StarHitsPage>
