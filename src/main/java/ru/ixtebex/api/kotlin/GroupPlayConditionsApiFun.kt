/*
 * Needs only the client, and each invoke calls getGroupPlayConditions and returns the
 * ResponseArrayGroupPlayConditions it gives.
 */
package ru.ixtebex.api.kotlin

internal class GroupPlayConditionsApiFun(private val client: Client) : () -> ResponseArrayGroupPlayConditions {
    override fun invoke(): ResponseArrayGroupPlayConditions {
        return client.api.getGroupPlayConditions()
    }
}
