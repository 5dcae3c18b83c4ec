/*
 * Binds one msisdn at construction and sends it to getDefaultTones on each invoke.
 */
package ru.ixtebex.api.kotlin

internal class DefaultTonesApiFun(private val client: Client, private val msisdn: String) : () -> ResponseDefaultTones {
    override fun invoke(): ResponseDefaultTones {
        return client.api.getDefaultTones(msisdn)
    }
}
