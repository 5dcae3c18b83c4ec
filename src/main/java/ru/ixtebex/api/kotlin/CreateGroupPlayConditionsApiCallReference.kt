/*
 * Delegates to the wrapped CreateGroupPlayConditionsApiCall and returns its
 * ResponseGroupPlayConditions without change.
 */
package ru.ixtebex.api.kotlin

internal class CreateGroupPlayConditionsApiCallReference(private val apiFun: CreateGroupPlayConditionsApiCall): ()->ResponseGroupPlayConditions{
    override fun invoke(): ResponseGroupPlayConditions {
        return apiFun.invoke()
    }
}
