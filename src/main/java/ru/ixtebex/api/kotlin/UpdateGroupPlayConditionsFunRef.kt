/*
 * Forwards each invoke to UpdateGroupPlayConditionsApiFun, so the group update request is sent
 * again every time.
 */
package ru.ixtebex.api.kotlin

internal class UpdateGroupPlayConditionsFunRef(
    private val apiFun: UpdateGroupPlayConditionsApiFun
) : Function0<ResponseGroupPlayConditions> {
    override fun invoke(): ResponseGroupPlayConditions {
        return apiFun.invoke()
    }
}
