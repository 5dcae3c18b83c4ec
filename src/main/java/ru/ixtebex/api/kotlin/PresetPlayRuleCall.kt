/*
 * Each invoke passes playMode and the nullable interval, day and groupIds as given to
 * UpdatePlayRulesRequest.buildPreset, then sends the result for melodyCode via
 * client.api.presetPlayRule.
 */
package ru.ixtebex.api.kotlin

internal class PresetPlayRuleCall(
    private val client: Client,
    private val melodyCode: String,
    private val playMode: PlayMode,
    private val interval: String?,
    private val day: List<Int>?,
    private val groupIds: List<Long>?
) : () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return client.api.presetPlayRule(
            melodyCode,
            UpdatePlayRulesRequest().buildPreset(playMode, interval, day, groupIds)
        )
    }
}
