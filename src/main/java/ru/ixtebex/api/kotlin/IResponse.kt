package ru.ixtebex.api.kotlin

/**
 * Common shape of every server answer; each response names its own JSON key for content.
 */
interface IResponse<T> {
    val status: ResponseStatus
    val error: Error?
    val last_page: Boolean?
    val content: T?
}
