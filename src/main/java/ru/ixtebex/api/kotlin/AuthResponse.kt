/*
 * Holds an authentication result: a nullable session id and an offer-display flag.
 */
package ru.ixtebex.api.kotlin

data class AuthResponse(
    val sessionId: String?,
    val offerShouldBeShown: Boolean,
)
