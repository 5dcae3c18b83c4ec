/*
 * Forwards invoke to the wrapped PresetGroupPlayRuleCall, returning its EmptyResponse unchanged.
 */
package ru.ixtebex.api.kotlin

internal class PresetGroupPlayRuleCallReference(
    private val apiFun: PresetGroupPlayRuleCall
) : () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
