/*
 * Delegates each invocation to the wrapped DeleteAlbumApiCall, returning its result unchanged.
 */
package ru.ixtebex.api.kotlin

internal class DeleteAlbumApiCallReference(private val apiFun: DeleteAlbumApiCall):()-> PurchaseContent{
    override fun invoke(): PurchaseContent {
        return apiFun.invoke()
    }
}
