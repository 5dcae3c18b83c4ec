/*
 * Error part of a server answer, which holds only the StatusCode read from code.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class Error(@JsonProperty("code") val code: StatusCode)
