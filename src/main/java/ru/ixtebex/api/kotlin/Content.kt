/*
 * A catalog item read from JSON by Jackson, whose purchase logic is driven by the versions map
 * keyed by Monetization. Name, artist and text are trimmed before being passed to ContentI.
 * Equality and hashing use only id.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import java.util.Date

import ru.ixtebex.api.kotlin.helper.DateDeserializer

class Content(
        @JsonProperty("id") public val id: Int,
        @JsonProperty("versions") val versions: Map<Monetization, Version>,
        @JsonProperty("purchased") val purchased: Boolean?,
        @JsonProperty("time_to_prolong") @JsonDeserialize(using = DateDeserializer::class) val timeToProlong: Date?,
        @JsonProperty("name") name: String,
        @JsonProperty("available_date_time") val availableDateTime: String?,
        @JsonProperty("artist") artist: String,
        @JsonProperty("text") text: String?,
        @JsonProperty("preview_url") previewUrl: String,
        @JsonProperty("images") imageMap: Map<ImageVersion, Image>) : ContentI(name.trim(), artist.trim(), text?.trim(), previewUrl, imageMap), IMobile {

    /**
     * An item offering only TRY is not counted as mobile.
     */
    override fun isMobile() = versions.containsKey(Monetization.DEFAULT) || versions.containsKey(Monetization.BONUS)

    fun checkMonetization(monetization: Monetization): Boolean {
        return versions.containsKey(monetization)
    }

    /**
     * Priority is DEFAULT, then TRY, then BONUS: with only TRY and BONUS present, TRY's code is
     * returned.
     */
    fun getCode(): String? {
        return (versions[Monetization.DEFAULT] ?:
                versions[Monetization.TRY] ?:
                versions[Monetization.BONUS])?.code
    }

    fun getMonetizationType(): Monetization? {
        // Follows the declaration order of Monetization, which can differ from the fixed order
        // getCode uses.
        for (monetization in Monetization.values()) {
            if (versions[monetization] != null) return monetization
        }
        return null
    }

    /**
     * Null when versions is empty.
     */
    fun getVersion(): Version? = getMonetizationType()?.let { versions[it] }

    /**
     * Null when there is no DEFAULT version or it has no price.
     */
    fun getDefaultPrice(): String? = versions[Monetization.DEFAULT]?.price?.toString()

    fun getDefaultVersion(): Version? = versions[Monetization.DEFAULT]

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so subclasses never equal a Content.
        if (other?.javaClass != javaClass) return false

        other as Content

        if (id != other.id) return false

        return true
    }

    /**
     * Matches equals, which compares only id.
     */
    override fun hashCode(): Int = id
}
