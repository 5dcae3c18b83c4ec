/*
 * Each invoke calls getOffer on client.api and returns the ResponseOffer.
 */
package ru.ixtebex.api.kotlin

internal class OfferApiFun(private val client: Client) : () -> ResponseOffer {
    override fun invoke(): ResponseOffer {
        return client.api.getOffer()
    }
}
