/*
 * Binds msisdn, page and perPage when built, and each invoke calls getCopiableRingtones with them
 * and returns the ResponseAlbumContent.
 */
package ru.ixtebex.api.kotlin

internal class CopiableRingtonesApiFun(private val client: Client, private val msisdn: String, private val page: Int, private val perPage: Int) : () -> ResponseAlbumContent {
    override fun invoke(): ResponseAlbumContent {
        return client.api.getCopiableRingtones(msisdn, page, perPage)
    }
}
