/*
 * Forwards each invoke to the wrapped ListRingtonesCall, returning its result unchanged.
 */
package ru.ixtebex.api.kotlin

internal class ListRingtonesCallReference(
    private val apiFun: ListRingtonesCall
) : () -> ResponseAlbumContent {
    override fun invoke(): ResponseAlbumContent {
        return apiFun.invoke()
    }
}
