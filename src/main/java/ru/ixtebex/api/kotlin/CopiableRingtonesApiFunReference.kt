/*
 * Passes invoke through to the wrapped CopiableRingtonesApiFun and returns its
 * ResponseAlbumContent directly.
 */
package ru.ixtebex.api.kotlin

internal class CopiableRingtonesApiFunReference(private val apiFun: CopiableRingtonesApiFun) : () -> ResponseAlbumContent {
    override fun invoke(): ResponseAlbumContent {
        return apiFun.invoke()
    }
}
