/*
 * Updates the play rules of one melody under the given setting, building the rule body from the
 * play mode and the optional interval, days and group ids.
 */
package ru.ixtebex.api.kotlin

internal class UpdatePlayRulesApiFun(
    private val client: Client,
    private val melodyCode: String,
    private val setting: String,
    private val playMode: PlayMode,
    private val interval: String?,
    private val day: List<Int>?,
    private val groupIds: List<Long>?
) : Function0<EmptyResponse> {
    override fun invoke(): EmptyResponse {
        // A new UpdatePlayRulesRequest is created on each invoke, so buildPlayRule starts from a
        // fresh request every time.
        return client.api
            .updatePlayRules(melodyCode, setting, UpdatePlayRulesRequest()
                .buildPlayRule(playMode, interval, day, groupIds)
            )
    }
}
