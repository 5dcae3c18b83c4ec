/*
 * Captures a melody code and passes it to client.api.deletePlayRules on each invocation, returning
 * ResponsePlayRules.
 */
package ru.ixtebex.api.kotlin

internal class DeletePlayRulesApiCall(private val client: Client,
                                      private val melodyCode: String): () -> ResponsePlayRules {
    override fun invoke(): ResponsePlayRules {
        return client.api.deletePlayRules(melodyCode)
    }
}
