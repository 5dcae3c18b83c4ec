package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * interval is "HHhh" (start and end hour), day holds the first and last weekday.
 */
data class PlayRules(
        @JsonProperty("code") val code: List<String>,
        @JsonProperty("setting") val setting: String?,
        @JsonProperty("mode") val mode: PlayMode,
        @JsonProperty("interval") val interval: String?,
        @JsonProperty("day") val day: List<Int>?,
        @JsonProperty("group_ids") val group_ids: List<Long>?
)
