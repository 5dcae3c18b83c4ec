/*
 * Each invoke calls getPlayRules on client.api and returns the ResponsePlayRules.
 */
package ru.ixtebex.api.kotlin

internal class PlayRulesApiFun(private val client: Client) : () -> ResponsePlayRules {
    override fun invoke(): ResponsePlayRules {
        return client.api.getPlayRules()
    }
}
