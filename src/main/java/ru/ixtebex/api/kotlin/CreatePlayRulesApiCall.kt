/*
 * Submits a play rule for one melody code through client.api.createPlayRules each time it is
 * invoked.
 */
package ru.ixtebex.api.kotlin

internal class CreatePlayRulesApiCall(private val client: Client,
                                      private val melodyCode: String,
                                      private val playMode: PlayMode,
                                      private val interval: String?, private val day: List<Int>?,
                                      private val groupIds: List<Long>?) : () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        // A new UpdatePlayRulesRequest is built on every call, and the nullable interval, day and
        // groupIds reach buildPlayRule without being checked here.
        return client.api.createPlayRules(melodyCode,
                UpdatePlayRulesRequest().buildPlayRule(playMode, interval, day, groupIds))
    }
}
