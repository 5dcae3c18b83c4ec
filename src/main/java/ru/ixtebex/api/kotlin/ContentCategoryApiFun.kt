/*
 * Binds categoryId, page and perPage when built, and each invoke passes them in that order to
 * getContentCategory.
 */
package ru.ixtebex.api.kotlin

internal class ContentCategoryApiFun(private val client: Client, private val categoryId: String, private val page: Int, private val perPage: Int) : () -> ResponseContent {
    override fun invoke(): ResponseContent {
        return client.api.getContentCategory(categoryId, page, perPage)
    }
}
