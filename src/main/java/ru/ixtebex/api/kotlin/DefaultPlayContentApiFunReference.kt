/*
 * Wraps a DefaultPlayContentApiFun so that invoking this object runs that function and yields its
 * result.
 */
package ru.ixtebex.api.kotlin

internal class DefaultPlayContentApiFunReference(private val apiFun: DefaultPlayContentApiFun) : () -> ResponseDefaultPlayContent {
    override fun invoke(): ResponseDefaultPlayContent {
        return apiFun.invoke()
    }
}
