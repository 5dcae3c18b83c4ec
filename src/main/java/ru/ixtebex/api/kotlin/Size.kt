/*
 * Pairs a width and height that Jackson can read from a two-integer JSON array.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonCreator
import java.io.Serializable
import kotlin.jvm.JvmStatic

class Size(val width: Int, val height: Int) : Serializable {

    /**
     * Extra elements are ignored; an array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    constructor(sizes: Array<Int>) : this(sizes[0], sizes[1])

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromJsonValue(jsonValue: Array<Int>): Size {
            return Size(jsonValue)
        }
    }
}
