/*
 * Holds a content id and necId as a no-argument function; each invocation passes both to
 * client.api.buyRingtone and returns the resulting PurchaseContent.
 */
package ru.ixtebex.api.kotlin

internal class BuyRingtoneApiCall(private val client: Client,
                                private val contentId: Int,
                                private val necId: String): () -> PurchaseContent {
    override fun invoke(): PurchaseContent {
        return client.api.buyRingtone(contentId, necId ,"")
    }

}
