/*
 * Requests that the default tone be turned on for the given msisdn and melody code, once per
 * invoke.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultToneOnApiFun(
    private val client: Client,
    private val msisdn: String,
    private val melodyCode: String
) : Function0<EmptyResponse> {
    override fun invoke(): EmptyResponse {
        return client.api.setDefaultToneOn(msisdn, melodyCode, "")
    }
}
