/*
 * Requests that the default tone be turned off for the given msisdn and melody code, once per
 * invoke.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultToneOffApiFun(
    private val client: Client,
    private val msisdn: String,
    private val melodyCode: String
) : Function0<EmptyResponse> {
    override fun invoke(): EmptyResponse {
        return client.api.setDefaultToneOff(msisdn, melodyCode, "")
    }
}
