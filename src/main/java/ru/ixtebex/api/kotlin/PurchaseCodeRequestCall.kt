/*
 * Each invoke packs msisdn and contentCode into a RequestPurchaseCode and sends it through
 * client.api.purchaseCodeRequests.
 */
package ru.ixtebex.api.kotlin

internal class PurchaseCodeRequestCall(
    private val client: Client,
    private val msisdn: String,
    private val contentCode: String
) : () -> ResponsePurchase {
    override fun invoke(): ResponsePurchase {
        return client.api.purchaseCodeRequests(RequestPurchaseCode(msisdn, contentCode))
    }
}
