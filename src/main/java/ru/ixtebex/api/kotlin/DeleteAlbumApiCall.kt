/*
 * Captures an album code, and each invocation passes it to client.api.deleteAlbum and returns the
 * PurchaseContent.
 */
package ru.ixtebex.api.kotlin

internal class DeleteAlbumApiCall(private val client: Client,
                         private val code:String): (()-> PurchaseContent){
    override fun invoke(): PurchaseContent {
        return client.api.deleteAlbum(code)
    }
}
