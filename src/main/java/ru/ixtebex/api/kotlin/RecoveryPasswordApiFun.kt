/*
 * Wraps a password recovery request for one msisdn as a Function0, so each invoke sends a fresh
 * request.
 */
package ru.ixtebex.api.kotlin

internal class RecoveryPasswordApiFun(
    private val client: Client,
    private val msisdn: String
) : Function0<RecoveryPasswordRequestResponse> {
    override fun invoke(): RecoveryPasswordRequestResponse {
        return client.api.recoveryPassword(msisdn)
    }
}
