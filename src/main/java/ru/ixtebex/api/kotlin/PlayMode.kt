/*
 * Play-rule modes; a rule carries interval, day or group_ids to go with them.
 */
package ru.ixtebex.api.kotlin

enum class PlayMode {
    DEFAULT,
    TIME_OF_DAY,
    DAY_OF_WEEK,
    GROUP
}
