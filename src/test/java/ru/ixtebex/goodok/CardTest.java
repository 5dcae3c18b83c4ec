/*
 * Tests GudokCardActivity, the card of one melody, with MelodyFlowTest helpers that open a card
 * and wait for asynchronous work. The first test drives preview playback, the favourite toggle,
 * buy, gift and the SMS order for points. It then moves from the card to another melody and back,
 * checking that each move finishes the old card and starts a new one. The second test changes one
 * melody's artist on the server, so the card's list has to come from Top instead.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.GiftActivity;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.PurchaseActivity;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardTest extends MelodyFlowTest {

    // Preview with progress, favourite toggle, the artist's melodies, the trail, buy, gift and order for points by SMS.
    @Test
    public void cardOfAMelody() throws Exception {
        // Every media source reports an 8000 ms duration with no preparation delay, so playback
        // can move the progress view.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        GudokCardActivity card = openCardFromTop(3);
        assertEquals("Весняний вальс", text(card, R.id.txt_title));
        assertEquals("Оркестр Полтави", text(card, R.id.txt_artist));
        GudokListView listView = (GudokListView) card.findViewById(R.id.melody_list);
        ExpandableListAdapter list = listView.getExpandableListAdapter();
        // The artist's four other melodies arrive asynchronously.
        waitFor(() -> list.getGroupCount() == 4);
        assertEquals(card.getString(R.string.other_artist_melodies), text(card, R.id.text_melody));
        assertEquals("Золоті поля", ((GudokListItem) list.getGroup(0)).getContent().getName());

        ImageView play = (ImageView) card.findViewById(R.id.btn_play);
        View progress = card.findViewById(R.id.play_progress);
        play.performClick();
        // The progress width becomes positive only once playback runs. The test expects level 2 of
        // the play drawable at that point.
        waitFor(() -> progress.getLayoutParams().width > 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(2, play.getDrawable().getLevel());

        ImageButton favorite = (ImageButton) card.findViewById(R.id.btn_favorite);
        // Toggling twice must add the melody with the added drawable, then leave the favourites
        // empty again.
        favorite.performClick();
        assertEquals("Весняний вальс", FavoriteUtils.getFavorites(card).iterator().next().getName());
        assertEquals(R.drawable.btn_favorite_added, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertTrue(FavoriteUtils.getFavorites(card).isEmpty());

        card.findViewById(R.id.btn_buy).performClick();
        // Buy and gift both pass the card's content code, 401, under different extra names.
        assertEquals("401", shadowOf(card).getNextStartedActivity().getStringExtra("CONTENT_CODE"));
        card.findViewById(R.id.btn_gift).performClick();
        assertEquals("401", next(card, GiftActivity.class).getIntent().getStringExtra("code"));

        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms";
        smsApp.activityInfo.name = "sms.Compose";
        // Registering an activity for sms:7701 makes that intent resolvable in the shadow package
        // manager, so the order for points can start it.
        shadowOf(card.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:7701")), smsApp);
        card.findViewById(R.id.btn_buy_for_points).performClick();
        // The dialog must mention the points code and price. Its left button then starts the SMS
        // intent whose body carries code 403.
        assertTrue(dialogText().contains("403 за 50"));
        ShadowDialog.getLatestDialog().findViewById(R.id.message_button_left).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals("sms:7701", sms.getDataString());
        assertEquals("bonus 403", sms.getStringExtra("sms_body"));

        // Clicking the first listed melody opens its card and finishes this one.
        listView.performItemClick(null, 0, 0);
        GudokCardActivity second = next(card, GudokCardActivity.class);
        assertTrue(card.isFinishing());
        settle();
        assertEquals("Золоті поля", text(second, R.id.txt_title));
        assertEquals(View.GONE, second.findViewById(R.id.btn_buy_for_points).getVisibility());
        // Back from the second card starts the first card again as a new activity. Back on that
        // card only finishes it and starts nothing.
        second.onBackClick(null);
        GudokCardActivity back = next(second, GudokCardActivity.class);
        settle();
        assertEquals("Весняний вальс", text(back, R.id.txt_title));
        back.onBackClick(null);
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    // An artist with no other melodies falls back to Top, and the list pages on through Top.
    @Test
    public void otherMelodiesFallBackToTop() throws Exception {
        // Gives the fourth content entry an artist no other melody shares, so the card has no
        // other melodies of that artist.
        synchronized (server) {
            ((ObjectNode) server.getData().withArray("contents").get(3)).put("artist", "Соло");
        }
        GudokCardActivity card = openCardFromTop(3);
        GudokListView listView = (GudokListView) card.findViewById(R.id.melody_list);
        ExpandableListAdapter list = listView.getExpandableListAdapter();
        // At least 28 Top rows load first, and selecting the last row pages on to 30. The loop
        // then checks that id 4 appears in none of them.
        waitFor(() -> list.getGroupCount() >= 28);
        assertEquals(card.getString(R.string.other_top_melodies), text(card, R.id.text_melody));
        assertEquals("Ранок у Києві", ((GudokListItem) list.getGroup(0)).getContent().getName());
        listView.setSelection(list.getGroupCount() - 1);
        waitFor(() -> list.getGroupCount() == 30);
        assertEquals("Річка", ((GudokListItem) list.getGroup(29)).getContent().getName());
        for (int i = 0; i < 30; i++) {
            assertTrue(((GudokListItem) list.getGroup(i)).getContent().getId() != 4);
        }
    }
}
