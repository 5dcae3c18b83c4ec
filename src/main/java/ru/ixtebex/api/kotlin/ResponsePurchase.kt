/*
 * Jackson-bound reply whose IResponse content is an Int read from the purchase_request_id key.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only status is non-nullable.
 */
data class ResponsePurchase(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?,
        @JsonProperty("last_page") override val last_page: Boolean?,
        @JsonProperty("purchase_request_id") override val content: Int?
): IResponse<Int>
