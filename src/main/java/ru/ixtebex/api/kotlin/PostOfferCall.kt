/*
 * Each invoke calls client.api.postOffer with a fixed argument and returns its response.
 */
package ru.ixtebex.api.kotlin

internal class PostOfferCall(
    private val client: Client
) : () -> ResponseOffer {
    override fun invoke(): ResponseOffer {
        return client.api.postOffer("")
    }
}
