package ru.ixtebex.api.kotlin

/**
 * Adapts PurchaseRequestCall to Function0; every invoke re-runs it, nothing cached.
 */
internal class PurchaseRequestFunRef(
    private val apiFun: PurchaseRequestCall
) : Function0<ResponsePurchase> {
    override fun invoke(): ResponsePurchase {
        return apiFun.invoke()
    }
}
