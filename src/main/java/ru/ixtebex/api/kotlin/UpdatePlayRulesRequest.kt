/*
 * Builds a play-rule update body: each builder method sets play_rule or preset_play_rule to a
 * parameter object and returns the same instance for chaining. The class-level NON_NULL setting
 * leaves unset fields out of the JSON.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * request for updating play rules
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class UpdatePlayRulesRequest {

    @JsonProperty("play_rule")
    var play_rule: Any? = null

    @JsonProperty("preset_play_rule")
    var preset_play_rule: Any? = null

    fun buildPlayRule(
        playMode: PlayMode,
        interval: String?,
        day: List<Int>?,
        groupIds: List<Long>?
    ): UpdatePlayRulesRequest {
        play_rule = getContent(day, groupIds, interval, playMode)
        return this
    }

    fun buildPreset(
        playMode: PlayMode,
        interval: String?,
        day: List<Int>?,
        groupIds: List<Long>?
    ): UpdatePlayRulesRequest {
        preset_play_rule = getContent(day, groupIds, interval, playMode)
        return this
    }

    fun buildGroupPreset(groupName: String, msisdns: List<Long>): UpdatePlayRulesRequest {
        // Shares preset_play_rule with buildPreset, so whichever of the two runs last wins.
        preset_play_rule = GroupPresetPlayRuleParam(groupName, msisdns)
        return this
    }

    private fun getContent(
        day: List<Int>?,
        groupIds: List<Long>?,
        interval: String?,
        playMode: PlayMode
    ): Any? {
        // Passes each mode only the arguments it uses, so GROUP ignores interval and day. Any
        // other mode gives null, and the field is then left out.
        return when (playMode) {
            PlayMode.TIME_OF_DAY -> TimeOfDayParam(playMode, interval)
            PlayMode.DAY_OF_WEEK -> DayOfWeekParam(playMode, day, interval)
            PlayMode.GROUP -> GroupParam(playMode, groupIds)
            PlayMode.DEFAULT -> DefaultParam()
            else -> null
        }
    }
}
