/*
 * Wraps a client, msisdn and password as a no-argument function that builds an AuthRequestParam
 * and calls client.api.auth each time it is invoked.
 */
package ru.ixtebex.api.kotlin

internal class AuthApiCall(private val client: Client,
                  private val msisdn: String,
                  private val password: String) : () -> AuthRequestResponse  {
    override fun invoke(): AuthRequestResponse {
        return client.api.auth(AuthRequestParam(msisdn, password))
    }
}
