/*
 * Delegates invoke to the wrapped PresentTrackCall and returns its ResponsePresent.
 */
package ru.ixtebex.api.kotlin

internal class PresentTrackCallReference(
    private val apiFun: PresentTrackCall
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return apiFun.invoke()
    }
}
