/*
 * Forwards invoke to the wrapped OfferApiFun and returns its result.
 */
package ru.ixtebex.api.kotlin

internal class OfferApiFunReference(private val apiFun: OfferApiFun) : () -> ResponseOffer {
    override fun invoke(): ResponseOffer {
        return apiFun.invoke()
    }
}
