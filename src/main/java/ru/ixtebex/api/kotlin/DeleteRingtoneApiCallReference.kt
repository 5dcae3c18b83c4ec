/*
 * Forwards each invocation to the wrapped DeleteRingtoneApiCall, returning its PurchaseContent
 * unchanged.
 */
package ru.ixtebex.api.kotlin

internal class DeleteRingtoneApiCallReference(private val apiFun: DeleteRingtoneApiCall): ()-> PurchaseContent{
    override fun invoke(): PurchaseContent {
       return apiFun.invoke()
    }
}
