/*
 * Each invoke passes the stored msisdn, page and perPage to client.api.listRingtones and returns
 * its album content.
 */
package ru.ixtebex.api.kotlin

internal class ListRingtonesCall(
    private val client: Client,
    private val msisdn: String,
    private val page: Int,
    private val perPage: Int
) : () -> ResponseAlbumContent {
    override fun invoke(): ResponseAlbumContent {
        return client.api.listRingtones(msisdn, page, perPage)
    }
}
