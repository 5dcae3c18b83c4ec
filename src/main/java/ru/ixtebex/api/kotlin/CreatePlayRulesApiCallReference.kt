/*
 * Forwards each invocation to the wrapped CreatePlayRulesApiCall and returns its EmptyResponse.
 */
package ru.ixtebex.api.kotlin

internal class CreatePlayRulesApiCallReference(private val apiFun: CreatePlayRulesApiCall): ()->EmptyResponse {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
