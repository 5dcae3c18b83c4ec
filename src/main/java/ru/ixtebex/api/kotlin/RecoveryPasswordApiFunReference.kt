/*
 * Forwards every invoke to the wrapped RecoveryPasswordApiFun, so each call repeats the request
 * without caching.
 */
package ru.ixtebex.api.kotlin

internal class RecoveryPasswordApiFunReference(
    private val apiFun: RecoveryPasswordApiFun
) : Function0<RecoveryPasswordRequestResponse> {
    override fun invoke(): RecoveryPasswordRequestResponse {
        return apiFun.invoke()
    }
}
