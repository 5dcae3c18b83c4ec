/*
 * Tells which data field a GudokListItem row actually carries.
 */
package ru.ixtebex.goodok.ui.lists;

enum ListItemType {
    ALBUM,
    ALBUM_CONTENT_ITEM,
    CONTENT,
    PERSONAL_CONTENT,
    UNKNOWN_CONTENT,
    FOOTER
}
