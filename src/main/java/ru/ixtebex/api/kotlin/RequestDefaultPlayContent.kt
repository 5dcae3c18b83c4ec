/*
 * Request body that lists content codes under default_content.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class RequestDefaultPlayContent(@JsonProperty("default_content") val default_content: List<String>)
