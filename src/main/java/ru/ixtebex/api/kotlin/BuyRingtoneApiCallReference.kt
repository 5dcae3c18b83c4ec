/*
 * Forwards each invocation to the wrapped BuyRingtoneApiCall, returning its PurchaseContent
 * unchanged.
 */
package ru.ixtebex.api.kotlin

internal class BuyRingtoneApiCallReference(private val apiFun: BuyRingtoneApiCall): () -> PurchaseContent {
    override fun invoke(): PurchaseContent {
        return apiFun.invoke()
    }
}
