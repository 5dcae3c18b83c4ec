/*
 * Delegates invoke to the wrapped ContentCategoryApiFun and returns whatever that call returns.
 */
package ru.ixtebex.api.kotlin

internal class ContentCategoryApiFunReference(private val apiFun: ContentCategoryApiFun) : () -> ResponseContent {
    override fun invoke(): ResponseContent {
        return apiFun.invoke()
    }
}
