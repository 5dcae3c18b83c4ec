/*
 * A one-method contract whose implementers answer isMobile with a Boolean.
 */
package ru.ixtebex.api.kotlin

interface IMobile {
    fun isMobile(): Boolean
}
