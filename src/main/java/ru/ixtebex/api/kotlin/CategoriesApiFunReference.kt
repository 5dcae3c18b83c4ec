/*
 * Forwards invoke to the wrapped CategoriesApiFun and returns its result as is.
 */
package ru.ixtebex.api.kotlin

internal class CategoriesApiFunReference(private val apiFun: CategoriesApiFun) : () -> ResponseCategory {
    override fun invoke(): ResponseCategory {
        return apiFun.invoke()
    }
}
