/*
 * Builds a JSON body whose mode is always GROUP and whose group combines the given name and
 * numbers.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

class GroupPresetPlayRuleParam(groupName: String, msisdns: List<Long>) {

    @JsonProperty("mode")
    val mode: PlayMode = PlayMode.GROUP

    @JsonProperty("group")
    val group: Group = Group(groupName, msisdns)
}
