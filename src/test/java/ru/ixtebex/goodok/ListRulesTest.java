/*
 * Unit-checks list rules that need no screen flow: the favourites' JSON round trip of Content, the
 * filtering and last-page flag of ClientKt.convertToPage, the CategoriesStorage cursor, when
 * EndlessScrollListener asks for more, and the codes and equality of GudokListItem rows. The
 * content helper builds every Content the tests use, with one Version per given Monetization and
 * two images. The page helper casts any response into the generic form convertToPage takes. Only
 * categoriesCursor touches shared state, the CategoriesStorage singleton, so it clears that state
 * before it starts and again before its last check.
 */
package ru.ixtebex.goodok;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.ClientKt;
import ru.ixtebex.api.kotlin.IResponse;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentI;
import ru.ixtebex.api.kotlin.ContentSerializer;
import ru.ixtebex.api.kotlin.Image;
import ru.ixtebex.api.kotlin.ImageVersion;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.PersonalContent;
import ru.ixtebex.api.kotlin.ResponseCategory;
import ru.ixtebex.api.kotlin.ResponseContent;
import ru.ixtebex.api.kotlin.ResponseStatus;
import ru.ixtebex.api.kotlin.Size;
import ru.ixtebex.api.kotlin.UnknownContent;
import ru.ixtebex.api.kotlin.Version;
import ru.ixtebex.goodok.ui.lists.EndlessScrollListener;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;
import ru.ixtebex.goodok.util.CategoriesStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ListRulesTest extends ServerTest {

    /**
     * Each Version's code is the id, "0" and the kind's ordinal plus one, so a kind at ordinal 0
     * in content 4 gives "401". Only BONUS gets a bonus price of 50. Only DEFAULT gets "15 грн"
     * and 30 in the last two slots, and every other kind gets 7. EnumMap keeps the kinds in
     * ordinal order, whatever order they are passed in.
     */
    private static Content content(int id, Monetization... kinds) {
        Map<Monetization, Version> versions = new EnumMap<>(Monetization.class);
        for (Monetization kind : kinds) {
            versions.put(kind, new Version(id + "0" + (kind.ordinal() + 1), 15, "UAH",
                    kind == Monetization.BONUS ? 50 : null, kind == Monetization.DEFAULT ? null : 7,
                    kind == Monetization.DEFAULT ? "15 грн" : null, kind == Monetization.DEFAULT ? 30 : null));
        }
        Map<ImageVersion, Image> images = new EnumMap<>(ImageVersion.class);
        images.put(ImageVersion.DEFAULT, new Image("http://h/i" + id + ".png", new Size(128, 64)));
        images.put(ImageVersion.BIG, new Image("http://h/b" + id + ".png", new Size(512, 256)));
        // The name is padded with spaces so contentJsonRoundTrip can check that it comes back as
        // "Мелодія 4" without them. The preview and image URLs embed the id, so each content's
        // URLs can be told apart.
        return new Content(id, versions, true, null, " Мелодія " + id + " ", null, "Артист", "текст",
                "http://h/t" + id + ".mp3", images);
    }

    /**
     * The double cast through the raw IResponse lets any typed response reach convertToPage. A
     * wrong T is not caught here and only fails as a ClassCastException when an element is read as
     * T.
     */
    @SuppressWarnings("unchecked")
    private static <T> Page<T> page(IResponse<?> response) {
        return ClientKt.convertToPage((IResponse<List<T>>) (IResponse) response);
    }

    // Content survives the favourites' JSON round trip: id, names, preview, every version and image; no DEFAULT, no price.
    @Test
    public void contentJsonRoundTrip() throws Exception {
        ContentSerializer serializer = new ContentSerializer();
        Content content = content(4, Monetization.DEFAULT, Monetization.TRY, Monetization.BONUS);
        // Going through toString and a new JSONObject checks what parses back from text, not the
        // object that toJson built.
        Content back = serializer.fromJson(new JSONObject(serializer.toJson(content).toString()));
        assertEquals(4, back.getId());
        assertEquals("Мелодія 4", back.getName());
        assertEquals("Артист", back.getArtist());
        assertEquals("http://h/t4.mp3", back.getPreviewUrl());
        assertEquals(Boolean.TRUE, back.getPurchased());
        assertEquals(content.getVersions(), back.getVersions());
        // "401" traces back to id 4 and the kind at ordinal 0, so the code read is that of the
        // lowest-ordinal version.
        assertEquals("401", back.getCode());
        assertEquals("http://h/i4.png", back.getIconImageUrl());
        assertEquals("http://h/b4.png", back.getBigImageUrl());
        assertEquals(256, back.getImageMap().get(ImageVersion.BIG).getSize().getHeight());
        // A lone BONUS version must survive on its own, with the bonus price the helper sets only
        // for that kind.
        Content bonus = serializer.fromJson(new JSONObject(serializer.toJson(content(5, Monetization.BONUS)).toString()));
        assertEquals(Collections.singleton(Monetization.BONUS), bonus.getVersions().keySet());
        assertEquals(Integer.valueOf(50), bonus.getVersions().get(Monetization.BONUS).getBonusPrice());
        assertNull(bonus.getDefaultPrice());
    }

    // Pages keep only mobile contents (DEFAULT or BONUS), other lists as they are; no last_page means the last page.
    @Test
    public void mobileFiltering() {
        // With false in the third slot the page is not last. Content 30 has only TRY and is
        // dropped, while 1 and 33 stay in their given order.
        Page<Content> page = page(new ResponseContent(ResponseStatus.OK, null, false, Arrays.asList(
                content(30, Monetization.TRY), content(1, Monetization.DEFAULT, Monetization.TRY), content(33, Monetization.BONUS))));
        List<Integer> ids = new ArrayList<>();
        for (Content c : page.getData()) ids.add(c.getId());
        assertEquals(Arrays.asList(1, 33), ids);
        assertFalse(page.isLastPage());
        // Categories pass through unfiltered, and null in the third slot makes the page the last
        // one.
        Page<Category> categories = page(new ResponseCategory(ResponseStatus.OK, null, null,
                Collections.singletonList(new Category("Топ", null, null))));
        assertEquals(1, categories.getData().size());
        assertTrue(categories.isLastPage());
        // Null data gives an empty list, not null. The explicit type argument is needed because T
        // cannot be inferred when getData is called on the result.
        assertTrue(ListRulesTest.<Content>page(new ResponseContent(ResponseStatus.OK, null, false, null)).getData().isEmpty());
    }

    // The categories' cursor steps within the list, clamps a set index into it and starts over when cleared.
    @Test
    public void categoriesCursor() throws Exception {
        CategoriesStorage storage = CategoriesStorage.getInstance();
        // Cleared first because the singleton may still hold categories from an earlier test.
        storage.clear();
        storage.addCategories(Arrays.asList(new Category("a", null, null), new Category("b", null, null), new Category("c", null, null)));
        // -2 is clamped to index 0, "a", so there is no previous category and the next one is "b".
        storage.setIndex(-2);
        assertNull(storage.getPreviousCategory());
        assertEquals("b", storage.getNextCategory().getName());
        assertEquals("c", storage.getNextCategory().getName());
        // Past "c" the cursor stays on "c", which is why previous then gives "b".
        assertNull(storage.getNextCategory());
        assertEquals("b", storage.getPreviousCategory().getName());
        // 9 is clamped to the last index, 2, so nothing follows "c" and previous is "b".
        storage.setIndex(9);
        assertFalse(storage.hasNext());
        assertEquals("b", storage.getPreviousCategory().getName());
        // After clear the list is empty, so even previous gives null.
        storage.clear();
        assertNull(storage.getPreviousCategory());
    }

    // The next page is asked for only at the very end of a non-empty list without a footer.
    @Test
    public void endlessScrollThreshold() {
        // The adapter needs a real Context, so a plain Activity is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GudokListAdapter adapter = new GudokListAdapter(activity);
        // A one-element array lets the lambda count calls, because captured locals must be
        // effectively final.
        int[] asked = {0};
        EndlessScrollListener listener = new EndlessScrollListener(adapter, () -> asked[0]++);
        // A scroll event on an empty list must not ask for more; the count is checked after the
        // next call.
        listener.onScroll(null, 0, 0, 0);
        for (int i = 1; i <= 20; i++) adapter.add(GudokListItem.create(content(i, Monetization.DEFAULT)));
        // First visible 14 plus 5 visible is 19, one short of the total of 20, so no request.
        listener.onScroll(null, 14, 5, 20);
        assertEquals(0, asked[0]);
        // 15 plus 5 reaches the total of 20, so exactly one request.
        listener.onScroll(null, 15, 5, 20);
        assertEquals(1, asked[0]);
        // The footer adds a row, so 16 plus 5 reaches 21, yet no request follows while the footer
        // shows.
        adapter.showFooter();
        listener.onScroll(null, 16, 5, 21);
        assertEquals(1, asked[0]);
    }

    // Row codes come from each kind's own payload; rows are equal exactly when their payloads are.
    @Test
    public void listItemCodesAndEquality() {
        // The kinds are passed out of order, but the code is still the ordinal-0 kind's "101".
        assertEquals("101", GudokListItem.create(content(1, Monetization.BONUS, Monetization.TRY, Monetization.DEFAULT)).getCode());
        // "3002" is the code of whichever of TRY and BONUS has ordinal 1.
        assertEquals("3002", GudokListItem.create(content(30, Monetization.TRY, Monetization.BONUS)).getCode());
        GudokListItem personal = GudokListItem.create(new PersonalContent(900, "900", "http://h/p.mp3", null, null, null));
        assertEquals("900", personal.getCode());
        assertEquals("http://h/p.mp3", personal.getPreviewUrl());
        UnknownContent unknown = new UnknownContent("901", "http://h/u.mp3", null, null, null, null, null, null, null);
        assertEquals("901", GudokListItem.create(unknown).getCode());
        // An album row's code is its own id and it has no preview itself, while its child row
        // keeps the ContentI's preview.
        ContentI child = new ContentI("c", "a", null, "http://h/c.mp3", Collections.emptyMap());
        GudokListItem album = GudokListItem.create(new Album("A1", "Альбом", null, null, null, null, Collections.singletonList(child)));
        assertEquals("A1", album.getCode());
        assertNull(album.getPreviewUrl());
        assertEquals("http://h/c.mp3", album.getChildItems().get(0).getPreviewUrl());
        assertNull(GudokListItem.createFooter().getCode());

        // Rows with the same id but a different kind and a playing state still compare and hash
        // equal, so neither the kind nor the state enters equality here.
        GudokListItem first = GudokListItem.create(content(1, Monetization.DEFAULT));
        GudokListItem same = GudokListItem.create(content(1, Monetization.BONUS));
        same.setState(AudioPlayerState.PLAY);
        assertEquals(first, same);
        assertEquals(first.hashCode(), same.hashCode());
        assertNotEquals(first, GudokListItem.create(content(2, Monetization.DEFAULT)));
        assertNotEquals(first, GudokListItem.createFooter());
        // Two separately built UnknownContents with the same fields give equal rows; changing only
        // the code makes them unequal.
        assertEquals(GudokListItem.create(unknown), GudokListItem.create(new UnknownContent("901", "http://h/u.mp3", null, null, null, null, null, null, null)));
        assertNotEquals(GudokListItem.create(unknown), GudokListItem.create(new UnknownContent("902", "http://h/u.mp3", null, null, null, null, null, null, null)));
    }
}
