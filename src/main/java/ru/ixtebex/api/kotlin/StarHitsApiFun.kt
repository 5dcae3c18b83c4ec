package ru.ixtebex.api.kotlin

/**
 * Each invoke calls getStarHist fresh, and nothing is kept between calls.
 */
internal class StarHitsApiFun(private val client: Client) : () -> ResponseStarHits {
    override fun invoke(): ResponseStarHits {
        return client.api.getStarHist()
    }
}
