/*
 * Carries a group name and its msisdn list, bound to the JSON keys name and msisdns.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class RequestCreateGroupPlayConditions(
        @JsonProperty("name") val name: String,
        @JsonProperty("msisdns") val msisdns: List<String>)
