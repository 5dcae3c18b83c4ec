/*
 * Captures an album code, and each invocation passes it to client.api.buyAlbum and returns the
 * EmptyResponse.
 */
package ru.ixtebex.api.kotlin

internal class BuyAlbumApiCall(private val client: Client,
                                private val code: String): () -> EmptyResponse {

    override fun invoke(): EmptyResponse {
        return client.api.buyAlbum(code,"")
    }
}
