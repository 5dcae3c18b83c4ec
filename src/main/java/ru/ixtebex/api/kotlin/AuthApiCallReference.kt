/*
 * Forwards each invocation to the wrapped AuthApiCall, returning its AuthRequestResponse
 * unchanged.
 */
package ru.ixtebex.api.kotlin

internal class AuthApiCallReference(private val apiFun: AuthApiCall) : () -> AuthRequestResponse {
    override fun invoke(): AuthRequestResponse {
        return apiFun.invoke()
    }
}
