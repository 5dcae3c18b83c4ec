package ru.ixtebex.api.kotlin

/**
 * Delegates to DeleteAlbumApiCall; results and exceptions pass through unchanged.
 */
internal class DeleteAlbumResponseCall(private val apiFun: DeleteAlbumApiCall):()-> PurchaseContent{
    override fun invoke(): PurchaseContent {
        return apiFun.invoke()
    }
}
