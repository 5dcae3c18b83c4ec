/*
 * Delegates each invoke to SearchContentDefaultApiFun, so the search runs again every time.
 */
package ru.ixtebex.api.kotlin

internal class SearchContentDefaultFunRef(
    private val apiFun: SearchContentDefaultApiFun
) : Function0<ResponseContent> {
    override fun invoke(): ResponseContent {
        return apiFun.invoke()
    }
}
