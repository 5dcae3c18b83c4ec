/*
 * Each invocation wraps the captured group name and msisdn list in a new
 * RequestCreateGroupPlayConditions and sends it through client.api.createGroupPlayConditions,
 * returning ResponseGroupPlayConditions.
 */
package ru.ixtebex.api.kotlin

internal class CreateGroupPlayConditionsApiCall(private val client: Client,
                                                private val groupName: String,
                                                private val msisdns: List<String>): () -> ResponseGroupPlayConditions {
    override fun invoke(): ResponseGroupPlayConditions {
        return client.api.createGroupPlayConditions(RequestCreateGroupPlayConditions(groupName, msisdns))
    }
}
