/*
 * Each invoke builds a group preset from groupName and phoneNumbers via
 * UpdatePlayRulesRequest.buildGroupPreset and sends it for melodyCode through
 * client.api.presetPlayRule.
 */
package ru.ixtebex.api.kotlin

internal class PresetGroupPlayRuleCall(
    private val client: Client,
    private val melodyCode: String,
    private val groupName: String,
    private val phoneNumbers: List<Long>
) : () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return client.api.presetPlayRule(melodyCode, UpdatePlayRulesRequest().buildGroupPreset(groupName, phoneNumbers))
    }
}
