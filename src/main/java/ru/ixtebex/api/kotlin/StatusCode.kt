/*
 * Maps numeric API status codes to enum constants in both directions for Jackson: each constant is
 * written as its code, and a number is read back by searching the constants.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class StatusCode(val code: Int) {

    OK(0),
    WRONG_PARAMETERS(1),
    NON_MTS_MSISDN(2),
    MUST_TO_BE_UPDATED(3),
    АLREADY_BOUGHT(4),
    WRONG_ACCESS_TOKEN(5),
    NO_MSISDN_IN_REQUEST(6),
    NOT_SUBSCRIBED(7),
    INCORRECT_PASSWORD(8),
    NOT_SUBSCRIBER(11),
    TOO_MANY_REQUESTS(12),
    FORBIDDEN(403),
    NOT_FOUND(404),
    INTERNAL_ERROR(500),
    IO_ERROR(-1);

    @JsonValue
    fun getJsonValue(): Int {
        return this.code
    }

    companion object {
        @Throws(IllegalArgumentException::class)
        @JvmStatic
        @JsonCreator
        fun fromJsonValue(jsonValue: Int): StatusCode {
            // Linear scan over values(): 12 gives TOO_MANY_REQUESTS, while 9 matches no constant
            // and throws.
            return values().find { it.code == jsonValue }
                ?: throw IllegalArgumentException("Invalid status id: $jsonValue")
        }
    }
}
