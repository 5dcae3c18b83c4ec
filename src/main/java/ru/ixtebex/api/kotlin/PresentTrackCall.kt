/*
 * Each invoke sends a RequestPresentTracks to client.api.presentTracks, passing msisdn both as the
 * first argument and as the body's second field.
 */
package ru.ixtebex.api.kotlin

internal class PresentTrackCall(
    private val client: Client,
    private val msisdn: String,
    private val toMsisdn: String,
    private val contentCode: String
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return client.api.presentTracks(msisdn, RequestPresentTracks(toMsisdn, msisdn, contentCode))
    }
}
