package ru.ixtebex.api.kotlin

/**
 * Wraps the call without change; invoke sends a new request each time.
 */
internal class PurchaseCodeRequestResponse(
    private val apiFun: PurchaseCodeRequestCall
) : () -> ResponsePurchase {
    override fun invoke(): ResponsePurchase {
        return apiFun.invoke()
    }
}
