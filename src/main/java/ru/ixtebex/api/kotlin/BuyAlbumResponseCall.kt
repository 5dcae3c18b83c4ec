package ru.ixtebex.api.kotlin

/**
 * Delegates to BuyAlbumApiCall; each invoke calls it again, nothing cached.
 */
internal class BuyAlbumResponseCall(private val apiFun: BuyAlbumApiCall): () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
