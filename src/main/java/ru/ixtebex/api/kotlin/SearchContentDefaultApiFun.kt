/*
 * Runs the same paged search as SearchContentApiFun, except that it omits the final "eq" argument
 * to searchContent.
 */
package ru.ixtebex.api.kotlin

import java.util.Locale

internal class SearchContentDefaultApiFun(
    private val client: Client,
    private val page: Int,
    private val perPage: Int,
    private val artist: String?,
    private val text: String?,
    private val version: Monetization?
) : Function0<ResponseContent> {
    override fun invoke(): ResponseContent {
        // Lowercasing uses the default locale, so the monetization string sent can depend on the
        // device's locale setting.
        val monetization = version?.toString()?.lowercase(Locale.getDefault())
        // The last search parameter is left at the service's default
        return client.api.searchContent(page, perPage, artist, text, monetization)
    }
}
