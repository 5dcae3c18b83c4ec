/*
 * Holds a group id, and each invocation passes it to client.api.deleteGroupPlayConditions,
 * returning a ResponseGroupPlayEmptyConditions.
 */
package ru.ixtebex.api.kotlin

internal class DeleteGroupPlayConditionsApiCall(private val client: Client,
                                               private val groupId: Long): () -> ResponseGroupPlayEmptyConditions{
    override fun invoke(): ResponseGroupPlayEmptyConditions {
        return client.api.deleteGroupPlayConditions(groupId)
    }
}
