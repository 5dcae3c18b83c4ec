/*
 * Follows the catalogue to a star's page and checks the melody list and the description it loads
 * from the test server. Rows are built through the adapter's getGroupView for a position. The card
 * is checked from its recorded intent alone, without starting it.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.StarHitsActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StarHitsTest extends ServerTest {

    // The catalogue's star-hits entry opens the star's page with its melodies, a melody opens its card.
    @Test
    public void starHits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_catalog).performClick();
        // The catalogue fills in after loading, so the star-hits view exists only after this wait.
        waitFor(() -> main.findViewById(R.id.star_hits) != null);
        main.findViewById(R.id.star_hits).performClick();
        StarHitsActivity activity = next(main, StarHitsActivity.class);
        GudokListView list = (GudokListView) activity.findViewById(R.id.melody_list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        // Six melodies load, the content panel becomes visible, and the description comes from the
        // server data.
        waitFor(() -> adapter.getGroupCount() == 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.star_hits_content).getVisibility());
        assertEquals("Ясна Зоря представляє добірку улюблених треків",
                ((TextView) activity.findViewById(R.id.txt_description)).getText().toString());
        // Row 1 shows the star-hits layout with its title and artist.
        View row = adapter.getGroupView(1, false, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.star_hits_layout).getVisibility());
        assertEquals("Осінній джаз", ((TextView) row.findViewById(R.id.star_hits_title)).getText().toString());
        assertEquals("Ясна Зоря", ((TextView) row.findViewById(R.id.star_hits_artist)).getText().toString());

        // Clicking row 1 must start GudokCardActivity with that melody's Content, id 7, as the
        // content extra.
        list.performItemClick(row, 1, 0);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(GudokCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(7, ((Content) card.getSerializableExtra("content")).getId());
    }
}
