/*
 * Holds one page of items; defaults give an empty, last page.
 */
package ru.ixtebex.api.kotlin

import java.io.Serializable
import java.util.ArrayList

data class Page<T>(val data: List<T> = ArrayList(), val isLastPage : Boolean = true): Serializable
