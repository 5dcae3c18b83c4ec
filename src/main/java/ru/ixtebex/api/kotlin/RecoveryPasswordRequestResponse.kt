/*
 * Maps a JSON response onto IResponse<String>, taking its string content from the msisdn field
 * rather than one named content.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class RecoveryPasswordRequestResponse(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("msisdn") override val content: String?): IResponse<String>
