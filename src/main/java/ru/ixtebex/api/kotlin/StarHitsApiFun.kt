package ru.ixtebex.api.kotlin

/**
 * Each invoke calls getStarHits fresh, and nothing is kept between calls.
 */
internal class StarHitsApiFun(private val client: Client) : () -> ResponseStarHits {
    override fun invoke(): ResponseStarHits {
        return client.api.getStarHits()
    }
}
