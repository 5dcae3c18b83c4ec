/*
 * Delegates every invoke to SetDefaultToneOnApiFun, repeating the request each time.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultToneOnFunRef(
    private val apiFun: SetDefaultToneOnApiFun
) : Function0<EmptyResponse> {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
