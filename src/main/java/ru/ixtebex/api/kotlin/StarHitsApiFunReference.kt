/*
 * Forwards invoke to the wrapped StarHitsApiFun and returns its ResponseStarHits as is.
 */
package ru.ixtebex.api.kotlin

internal class StarHitsApiFunReference(private val apiFun: StarHitsApiFun) : () -> ResponseStarHits {
    override fun invoke(): ResponseStarHits {
        return apiFun.invoke()
    }
}
