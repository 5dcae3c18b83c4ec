/*
 * Forwards each invoke to SetDefaultPlayContentApiFun, so the default play content request is
 * resent every time.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultPlayContentFunRef(
    private val apiFun: SetDefaultPlayContentApiFun
) : Function0<ResponseDefaultPlayContent> {
    override fun invoke(): ResponseDefaultPlayContent {
        return apiFun.invoke()
    }
}
