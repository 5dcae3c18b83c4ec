/*
 * Wraps a GroupPlayConditionsApiFun, and invoke runs it and returns its result with no further
 * processing.
 */
package ru.ixtebex.api.kotlin

internal class GroupPlayConditionsApiFunReference(private val apiFun: GroupPlayConditionsApiFun) : () -> ResponseArrayGroupPlayConditions {
    override fun invoke(): ResponseArrayGroupPlayConditions {
        return apiFun.invoke()
    }
}
