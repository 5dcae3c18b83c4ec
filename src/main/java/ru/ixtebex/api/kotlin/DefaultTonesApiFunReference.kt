/*
 * Forwards invoke to the wrapped DefaultTonesApiFun and hands back its ResponseDefaultTones
 * unchanged.
 */
package ru.ixtebex.api.kotlin

internal class DefaultTonesApiFunReference(private val apiFun: DefaultTonesApiFun) : () -> ResponseDefaultTones {
    override fun invoke(): ResponseDefaultTones {
        return apiFun.invoke()
    }
}
