/*
 * Jackson-serialized parameter whose only property, mode, is always PlayMode.DEFAULT.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

public class DefaultParam {
    @JsonProperty("mode")
    val mode = PlayMode.DEFAULT
}
