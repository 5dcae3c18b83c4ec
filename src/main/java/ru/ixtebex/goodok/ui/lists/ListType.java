/*
 * Constants naming kinds of list; this file gives them no behaviour.
 */
package ru.ixtebex.goodok.ui.lists;

public enum ListType {
    DEFAULT,
    STAR_HITS,
    COPY_GOODOK,
    PURCHASED_CONTENT,
    FAVORITE;
}
