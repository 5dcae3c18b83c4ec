/*
 * One page of ringtones split into lists by kind; isLastPage ends the paging, and no JSON names
 * are set.
 */
package ru.ixtebex.api.kotlin

data class PageRingtones(
        val albums: List<Album>,
        val contents: List<Content>,
        val personalContent: List<PersonalContent>,
        val unknownContent: List<UnknownContent>,
        val isLastPage: Boolean
)
