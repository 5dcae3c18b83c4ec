/*
 * Rule parameters: a play mode with an optional weekday list and interval, both nullable.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class DayOfWeekParam(
        @JsonProperty("mode") val mode: PlayMode,
        @JsonProperty("day") val day: List<Int>?,
        @JsonProperty("interval") val interval: String?
)
