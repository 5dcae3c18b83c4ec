/*
 * Fixes page and perPage at construction, then passes both to getCategories on every invoke.
 */
package ru.ixtebex.api.kotlin

internal class CategoriesApiFun(private val client: Client, private val page: Int, private val perPage: Int) : () -> ResponseCategory {
    override fun invoke(): ResponseCategory {
        return client.api.getCategories(page, perPage)
    }
}
