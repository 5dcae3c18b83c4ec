/*
 * Delegates invoke to the wrapped PostOfferCall and returns its ResponseOffer.
 */
package ru.ixtebex.api.kotlin

internal class PostOfferCallReference(
    private val apiFun: PostOfferCall
) : () -> ResponseOffer {
    override fun invoke(): ResponseOffer {
        return apiFun.invoke()
    }
}
