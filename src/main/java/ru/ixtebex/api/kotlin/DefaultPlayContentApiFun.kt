/*
 * Needs only the client, and each invoke calls getDefaultPlayContents on client.api and returns
 * the result.
 */
package ru.ixtebex.api.kotlin

internal class DefaultPlayContentApiFun(private val client: Client) : () -> ResponseDefaultPlayContent {
    override fun invoke(): ResponseDefaultPlayContent {
        return client.api.getDefaultPlayContents()
    }
}
