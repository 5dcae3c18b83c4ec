/*
 * Pairs an msisdn with a content code, bound to the JSON keys msisdn and content_code.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class RequestPurchaseCode(@JsonProperty("msisdn") val msisdn: String,
                          @JsonProperty("content_code") val content_code: String)
