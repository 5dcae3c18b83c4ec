/*
 * Each invoke builds a RequestPresent from toMsisdn, fromMsisdn and contentCode, in that order,
 * and sends it through client.api.presentRequests.
 */
package ru.ixtebex.api.kotlin

internal class PresentRequestCall(
    private val client: Client,
    private val toMsisdn: String,
    private val fromMsisdn: String,
    private val contentCode: String
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return client.api.presentRequests(RequestPresent(toMsisdn, fromMsisdn, contentCode))
    }
}
