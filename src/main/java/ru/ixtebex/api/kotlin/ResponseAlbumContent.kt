/*
 * Models a paged JSON response of album content whose fields Jackson binds by the annotated names,
 * and turns it into a PageRingtones. convertToPageRingtone swaps each absent list for an empty
 * ArrayList, so the page it builds gets only non-null lists.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

data class ResponseAlbumContent(
        @JsonProperty("status") override val status: ResponseStatus,
        @JsonProperty("error") override val error: Error?, // optional
        @JsonProperty("last_page") override val last_page: Boolean?, // optional

        @JsonProperty("content") override val content: List<Content>?, // optional
        @JsonProperty("personal_content") val personalContent: List<PersonalContent>?, // optional
        @JsonProperty("unknown_content") val unknownContent: List<UnknownContent>?, // optional
        @JsonProperty("packages") val albums: List<Album>? // optional
) : IResponse<List<ContentI>> {

        /**
         * Missing lists become empty; for example, a response with only packages yields empty
         * content, personal and unknown lists, so callers need no null checks.
         */
        fun convertToPageRingtone(): PageRingtones {
                var tmpPersonalContent = personalContent
                if (tmpPersonalContent == null) {
                        tmpPersonalContent = ArrayList<PersonalContent>()
                }
                var tmpContent = content
                if (tmpContent == null) {
                        tmpContent = ArrayList<Content>()
                }
                // A null last_page is read as true, so an absent flag marks the final page.
                return PageRingtones(this.albums ?: ArrayList<Album>(),
                        tmpContent,
                        tmpPersonalContent,
                        this.unknownContent ?: ArrayList<UnknownContent>(),
                        this.last_page ?: true)
        }
}
