/*
 * Each invoke wraps the stored code in a RequestPresentConfirm and sends it with reqId to
 * client.api.presentRequestsConfirm.
 */
package ru.ixtebex.api.kotlin

internal class PresentConfirmCall(
    private val client: Client,
    private val reqId: Int,
    private val code: String
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return client.api.presentRequestsConfirm(reqId, RequestPresentConfirm(code))
    }
}
