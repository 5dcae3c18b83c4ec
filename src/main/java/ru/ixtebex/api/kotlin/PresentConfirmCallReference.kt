/*
 * Delegates invoke to the wrapped PresentConfirmCall, returning its ResponsePresent.
 */
package ru.ixtebex.api.kotlin

internal class PresentConfirmCallReference(
    private val apiFun: PresentConfirmCall
) : () -> ResponsePresent {
    override fun invoke(): ResponsePresent {
        return apiFun.invoke()
    }
}
