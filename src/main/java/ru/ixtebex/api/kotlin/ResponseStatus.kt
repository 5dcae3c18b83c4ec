/*
 * Answer status, with two success values, OK and OK_AND_OFFER_SHOULD_BE_SHOWN, and one ERROR.
 */
package ru.ixtebex.api.kotlin

enum class ResponseStatus {
    OK,
    ERROR,
    OK_AND_OFFER_SHOULD_BE_SHOWN
}
