/*
 * Wraps one confirmation code, bound to the JSON field confirmation_code.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class RequestPresentConfirm(@JsonProperty("confirmation_code") val confirmation_code: String)
