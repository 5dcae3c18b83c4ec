/*
 * Checks the favourites tab of the cabinet against the test server: two favourites stored before
 * MainActivity is built appear as rows, are deleted one at a time, and leave an empty message. The
 * stored list and the adapter are compared after each deletion, so both must shrink together.
 */
package ru.ixtebex.goodok;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ServerTest {

    // Stored favourites listed, deleted in edit mode, then the empty message with its heart.
    @Test
    public void favourites() throws Exception {
        signIn("380501112233", "1111");
        List<Content> top = Api.buildApi().getContentCategory("Топ", 1, 30).getData();
        // Stored before the activity is built, so the favourites tab finds them when it first
        // loads.
        FavoriteUtils.addFavorite(App.getContext(), top.get(0));
        FavoriteUtils.addFavorite(App.getContext(), top.get(1));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_cabinet).performClick();
        // The cabinet's purchased list is waited for first, so the favourite tab is opened only
        // after the cabinet has loaded.
        waitFor(() -> activity.findViewById(R.id.list_purchased) != null
                && ((ExpandableListView) activity.findViewById(R.id.list_purchased)).getExpandableListAdapter().getGroupCount() > 0);
        activity.findViewById(R.id.cabinet_tab_favorite).performClick();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_favorite);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, adapter.getGroupCount());
        assertEquals(top.get(1).getName(), adapter.getGroup(1).getContent().getName());

        // Each pass deletes row 0: the delete menu item turns on edit mode, the row's delete view
        // asks for confirmation, and the dialog's left button confirms. left counts the favourites
        // that should remain, 1 then 0, checked on the same adapter both times.
        for (int left = 1; left >= 0; left--) {
            shadowOf(activity).clickMenuItem(R.id.action_delete);
            adapter.getGroupView(0, false, null, list).findViewById(R.id.delete_view).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.message_button_left).performClick();
            settle();
            assertEquals(left, FavoriteUtils.getFavorites(App.getContext()).size());
            assertEquals(left, adapter.getGroupCount());
        }
        TextView message = (TextView) activity.findViewById(R.id.error_text_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        Spanned text = (Spanned) message.getText();
        // Exactly one image span is expected in the empty message.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }
}
