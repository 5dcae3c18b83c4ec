/*
 * Delegates every invoke to SetDefaultToneOffApiFun, repeating the request each time.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultToneOffFunRef(
    private val apiFun: SetDefaultToneOffApiFun
) : Function0<EmptyResponse> {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
