/*
 * Forwards each invocation to the wrapped DeletePlayRulesApiCall and returns its
 * ResponsePlayRules.
 */
package ru.ixtebex.api.kotlin

internal class DeletePlayRulesApiCallReference(private val apiFun: DeletePlayRulesApiCall): () -> ResponsePlayRules {
    override fun invoke(): ResponsePlayRules {
        return apiFun.invoke()
    }
}
