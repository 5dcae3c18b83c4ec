/*
 * Forwards invoke to the wrapped PurchaseCodeRequestCall, returning its ResponsePurchase
 * unchanged.
 */
package ru.ixtebex.api.kotlin

internal class PurchaseCodeRequestCallReference(
    private val apiFun: PurchaseCodeRequestCall
) : () -> ResponsePurchase {
    override fun invoke(): ResponsePurchase {
        return apiFun.invoke()
    }
}
