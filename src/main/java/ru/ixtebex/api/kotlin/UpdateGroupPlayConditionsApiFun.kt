/*
 * Updates the group with the given groupId, using RequestCreateGroupPlayConditions as the request
 * body with the new name and msisdn list, and resends it on every invoke.
 */
package ru.ixtebex.api.kotlin

internal class UpdateGroupPlayConditionsApiFun(
    private val client: Client,
    private val groupId: Long,
    private val groupName: String,
    private val msisdns: List<String>
) : Function0<ResponseGroupPlayConditions> {
    override fun invoke(): ResponseGroupPlayConditions {
        return client.api
            .updateGroupPlayConditions(groupId, RequestCreateGroupPlayConditions(groupName, msisdns))
    }
}
