/*
 * Runs a paged content search filtered by artist, text and optional monetization, always passing
 * "eq" as the final searchContent argument.
 */
package ru.ixtebex.api.kotlin

import java.util.Locale

internal class SearchContentApiFun(
    private val client: Client,
    private val page: Int,
    private val perPage: Int,
    private val artist: String?,
    private val text: String?,
    private val version: Monetization?
) : Function0<ResponseContent> {
    override fun invoke(): ResponseContent {
        // A null version leaves monetization null.
        val monetization = version?.toString()?.lowercase(Locale.getDefault())
        return client.api.searchContent(page, perPage, artist, text, monetization, "eq")
    }
}
