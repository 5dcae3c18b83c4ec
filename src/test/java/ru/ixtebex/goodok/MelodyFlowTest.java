/*
 * Base for flows that start on the main screen. openCardFromTop taps a grid cell of the top list
 * and returns the card that opens. started peeks at the application's next recorded activity
 * start, and dialogText reads the message of the MessageDialog that is showing.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.MessageDialog;

import static org.robolectric.Shadows.shadowOf;

public abstract class MelodyFlowTest extends ServerTest {

    protected GudokCardActivity openCardFromTop(int position) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        // The wait needs more than position items, so getView below stays in range; it builds a
        // fresh row view and clicks its clickable part.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_clickable).performClick();
        GudokCardActivity card = next(main, GudokCardActivity.class);
        settle();
        return card;
    }

    protected static boolean started(Class<? extends Activity> type) {
        // Peeking leaves the Intent in place, so a later next or getNextStartedActivity still sees
        // it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && type.getName().equals(intent.getComponent().getClassName());
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a MessageDialog that is still showing, so
        // callers can wait for a non-null result.
        return !(dialog instanceof MessageDialog) || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }
}
