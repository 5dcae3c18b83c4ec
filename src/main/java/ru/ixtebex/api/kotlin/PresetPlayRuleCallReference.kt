/*
 * Delegates invoke to the wrapped PresetPlayRuleCall and returns its EmptyResponse.
 */
package ru.ixtebex.api.kotlin

internal class PresetPlayRuleCallReference(
    private val apiFun: PresetPlayRuleCall
) : () -> EmptyResponse {
    override fun invoke(): EmptyResponse {
        return apiFun.invoke()
    }
}
