/*
 * Forwards every invoke to SearchContentApiFun, issuing a new search request each time.
 */
package ru.ixtebex.api.kotlin

internal class SearchContentFunRef(private val apiFun: SearchContentApiFun) : Function0<ResponseContent> {
    override fun invoke(): ResponseContent {
        return apiFun.invoke()
    }
}
