/*
 * Forwards each invocation to the wrapped BuyAlbumApiCall and returns its EmptyResponse.
 */
package ru.ixtebex.api.kotlin

internal class BuyAlbumApiCallReference(private val apiFun: BuyAlbumApiCall): () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
