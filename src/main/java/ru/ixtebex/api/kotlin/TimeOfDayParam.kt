/*
 * Holds a time-of-day play rule's mode, defaulting to TIME_OF_DAY, and its interval.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class TimeOfDayParam(
    @param:JsonProperty("mode") val mode: PlayMode = PlayMode.TIME_OF_DAY,
    @param:JsonProperty("interval") val interval: String?
)
