/*
 * Login request body that carries the msisdn and password as JSON strings.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class AuthRequestParam(@JsonProperty("msisdn") val msisdn: String,
                       @JsonProperty("password") val password: String)
