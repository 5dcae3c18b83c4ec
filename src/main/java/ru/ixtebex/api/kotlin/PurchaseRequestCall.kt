/*
 * Each invoke sends id and confirmCode, plus a fixed third argument, to
 * client.api.purchaseRequests.
 */
package ru.ixtebex.api.kotlin

internal class PurchaseRequestCall(
    private val client: Client,
    private val id: Int,
    private val confirmCode: String
) : () -> ResponsePurchase {
    override fun invoke(): ResponsePurchase {
        return client.api.purchaseRequests(id, confirmCode, "")
    }
}
