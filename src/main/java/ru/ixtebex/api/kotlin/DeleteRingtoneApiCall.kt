/*
 * Captures a content code and passes it to client.api.deleteRingtone on each invocation, returning
 * a PurchaseContent.
 */
package ru.ixtebex.api.kotlin

internal class DeleteRingtoneApiCall(private val client: Client,
                        private val contentCode: String): ()-> PurchaseContent{
    override fun invoke(): PurchaseContent {
        return client.api.deleteRingtone(contentCode)

    }
}
