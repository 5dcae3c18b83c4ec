/*
 * On every invoke, wraps the content code list in a RequestDefaultPlayContent and sends it to
 * setDefaultPlayRules.
 */
package ru.ixtebex.api.kotlin

internal class SetDefaultPlayContentApiFun(
    private val client: Client,
    private val contentCodes: List<String>
) : Function0<ResponseDefaultPlayContent> {
    override fun invoke(): ResponseDefaultPlayContent {
        return client.api.setDefaultPlayRules(RequestDefaultPlayContent(contentCodes))
    }
}
