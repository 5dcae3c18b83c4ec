/*
 * Rule parameters: a play mode with optional caller group ids.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class GroupParam(
        @JsonProperty("mode") val mode: PlayMode,
        @JsonProperty("group_ids") val group_ids: List<Long>?
)
