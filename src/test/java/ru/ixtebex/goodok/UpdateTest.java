/*
 * Checks the forced-update path against the local server from ServerTest. Once min_build is above
 * the app's build, the server answers with the update status. MainActivity then starts
 * UpdateActivity and leaves its grid empty, and the update screen's button opens the store intent
 * that installStore prepares.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixtebex.api.kotlin.ClientKt;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.UpdateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends ServerTest {

    // A MUST_TO_BE_UPDATED answer opens UpdateActivity, whose button leads to the store page.
    @Test
    public void updateRequiredOpensUpdateScreen() throws Exception {
        // The server's request handler and getData hold this same lock, so the test changes the
        // shared data under it too.
        synchronized (server) {
            server.getData().put("min_build", 9999);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the intent queued, so the get below still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ClientKt.isMustToBeUpdated());
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        // The content frame's first child is the screen's root; its children 0 and 1 are the
        // message and the store button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(update.getString(R.string.update_required), ((TextView) screen.getChildAt(0)).getText().toString());
        Intent store = installStore(update);
        ((Button) screen.getChildAt(1)).performClick();
        assertEquals(store.getData(), shadowOf(update).getNextStartedActivity().getData());
    }
}
