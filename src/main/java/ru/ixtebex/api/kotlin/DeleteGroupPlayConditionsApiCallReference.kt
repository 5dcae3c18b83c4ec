/*
 * Forwards each invocation to the wrapped DeleteGroupPlayConditionsApiCall and returns its
 * ResponseGroupPlayEmptyConditions unchanged.
 */
package ru.ixtebex.api.kotlin

internal class DeleteGroupPlayConditionsApiCallReference(private val apiFun: DeleteGroupPlayConditionsApiCall): ()->ResponseGroupPlayEmptyConditions{
    override fun invoke(): ResponseGroupPlayEmptyConditions {
       return apiFun.invoke()
    }
}
