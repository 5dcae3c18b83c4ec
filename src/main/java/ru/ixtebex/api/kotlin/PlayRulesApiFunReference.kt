/*
 * Forwards invoke to the wrapped PlayRulesApiFun and returns its result.
 */
package ru.ixtebex.api.kotlin

internal class PlayRulesApiFunReference(private val apiFun: PlayRulesApiFun) : () -> ResponsePlayRules {
    override fun invoke(): ResponsePlayRules {
        return apiFun.invoke()
    }
}
