/*
 * Delegates invoke to the wrapped PresentRequestCall and returns its ResponsePresent.
 */
package ru.ixtebex.api.kotlin

internal class PresentRequestCallReference(
    private val apiFun: PresentRequestCall
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return apiFun.invoke()
    }
}
