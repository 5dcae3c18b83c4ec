/*
 * Wraps one piece of catalogue data (an album, an album track, ordinary content, personal content
 * or unknown content) or a data-less footer into a single list row. Each static factory sets the
 * row's type together with the one matching field, and the type-switching getters read only that
 * field. An album row builds one child row per album content entry, and each child keeps a
 * reference to the parent album. Each row also holds a mutable playback state that the list can
 * update.
 */
package ru.ixtebex.goodok.ui.lists;

import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentI;
import ru.ixtebex.api.kotlin.PersonalContent;
import ru.ixtebex.api.kotlin.UnknownContent;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;

public class GudokListItem {

    View containerView;
    /**
     * Only the album factory fills this list, so every other row keeps it empty; getChildItems
     * hands out this same list, not a copy.
     */
    private final List<GudokListItem> childItems = new ArrayList<>();
    /**
     * Rows must come from a factory. With the implicit constructor the type stays null, and the
     * switches in getPreviewUrl and getCode, and type.hashCode() in hashCode, would throw
     * NullPointerException.
     */
    private ListItemType type;
    private Album album;
    private PersonalContent personalContent;
    private Content content;
    private ContentI albumContentItem;
    private UnknownContent unknownContent;
    /**
     * Every row starts in WAIT and only setState changes it; equals and hashCode leave it out.
     */
    private AudioPlayerState state = AudioPlayerState.WAIT;

    public static GudokListItem create(Content content) {
        GudokListItem item = new GudokListItem();
        item.content = content;
        item.type = ListItemType.CONTENT;
        return item;
    }

    public static GudokListItem create(PersonalContent content) {
        GudokListItem item = new GudokListItem();
        item.personalContent = content;
        item.type = ListItemType.PERSONAL_CONTENT;
        return item;
    }

    /**
     * For an album with three content entries this yields one ALBUM row with three
     * ALBUM_CONTENT_ITEM children, in the album's order. An empty content list gives a row with no
     * children.
     */
    public static GudokListItem create(Album album) {
        GudokListItem item = new GudokListItem();
        item.album = album;
        item.type = ListItemType.ALBUM;
        for (ContentI contentItem : album.getContent()) {
            item.getChildItems().add(GudokListItem.create(contentItem, album));
        }
        return item;
    }

    /**
     * Private, so album-item rows only ever arise as children built by the album factory, and
     * their album field is always set.
     */
    private static GudokListItem create(ContentI contentI, Album album) {
        GudokListItem item = new GudokListItem();
        item.albumContentItem = contentI;
        item.type = ListItemType.ALBUM_CONTENT_ITEM;
        item.album = album;
        return item;
    }


    public static GudokListItem create(UnknownContent unknownContent) {
        GudokListItem item = new GudokListItem();
        item.type = ListItemType.UNKNOWN_CONTENT;
        item.unknownContent = unknownContent;
        return item;
    }

    /**
     * A footer carries no data, so getPreviewUrl and getCode both return null for it.
     */
    public static GudokListItem createFooter() {
        GudokListItem item = new GudokListItem();
        item.type = ListItemType.FOOTER;
        return item;
    }

    /**
     * Reads the preview from whichever field the type selects. ALBUM and FOOTER rows have no case
     * here and return null, as does any row whose matching field is null.
     */
    public String getPreviewUrl() {
        switch (type) {
            case CONTENT:
                if (content != null) {
                    return content.getPreviewUrl();
                }
                break;
            case PERSONAL_CONTENT:
                if (personalContent != null) {
                    return personalContent.getPreviewUrl();
                }
                break;
            case ALBUM_CONTENT_ITEM:
                if (albumContentItem != null) {
                    return albumContentItem.getPreviewUrl();
                }
                break;
            case UNKNOWN_CONTENT:
                if (unknownContent != null) {
                    return unknownContent.getPreviewUrl();
                }
                break;
        }
        return null;
    }


    public List<GudokListItem> getChildItems() {
        return childItems;
    }

    public PersonalContent getPersonalContent() {
        return personalContent;
    }

    public Content getContent() {
        return content;
    }

    public Album getAlbum() {
        return album;
    }

    public boolean isFooter() {
        return ListItemType.FOOTER == type;
    }

    public boolean isPersonalContent() {
        return ListItemType.PERSONAL_CONTENT == type;
    }

    public boolean isUnknownContent() {
        return ListItemType.UNKNOWN_CONTENT == type;
    }

    public boolean isAlbum() {
        return ListItemType.ALBUM == type;
    }

    public boolean isContent() {
        return ListItemType.CONTENT == type;
    }

    public ListItemType getType() {
        return type;
    }

    public AudioPlayerState getState() {
        return state;
    }

    public void setState(AudioPlayerState state) {
        this.state = state;
    }

    public ContentI getAlbumContentItem() {
        return albumContentItem;
    }

    public UnknownContent getUnknownContent() {
        return unknownContent;
    }

    /**
     * Equality looks only at type and the album, personal, content, album-item and unknown fields. Playback
     * state and children are ignored, so calling setState does not change equals or hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GudokListItem that = (GudokListItem) o;

        if (type != that.type) return false;
        // Children of one album share the same album reference, so two such children are told
        // apart only by albumContentItem, checked last.
        if (album != null ? !album.equals(that.album) : that.album != null) return false;
        if (personalContent != null ? !personalContent.equals(that.personalContent) : that.personalContent != null)
            return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        if (unknownContent != null ? !unknownContent.equals(that.unknownContent) : that.unknownContent != null) return false;
        return !(albumContentItem != null ? !albumContentItem.equals(that.albumContentItem) : that.albumContentItem != null);
    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals compares, plus the type, with the usual
        // multiplier of 31; a null field adds 0, so equal rows get equal hashes.
        int result = type.hashCode();
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (personalContent != null ? personalContent.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (albumContentItem != null ? albumContentItem.hashCode() : 0);
        result = 31 * result + (unknownContent != null ? unknownContent.hashCode() : 0);
        return result;
    }

    @Nullable
    public String getCode() {
        switch (type) {
            case CONTENT:
                if (content != null) {
                    return content.getCode();
                }
                break;
            case PERSONAL_CONTENT:
                if (personalContent != null) {
                    return personalContent.getCode();
                }
                break;
            case UNKNOWN_CONTENT:
                if (unknownContent != null) {
                    return unknownContent.getCode();
                }
                break;
            case ALBUM:
                if (album != null) {
                    return album.getCode();
                }
                break;
        }
        return null;
    }
}
