/*
 * Gift body for tracks, with the same three JSON keys as RequestPresent: to_msisdn, from_msisdn
 * and content_code.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class RequestPresentTracks(@JsonProperty("to_msisdn") val to_msisdn: String,
                           @JsonProperty("from_msisdn") val from_msisdn: String,
                           @JsonProperty("content_code") val content_code: String)
