package ru.ixtebex.goodok;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.GiftActivity;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.PurchaseActivity;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardTest extends MelodyFlowTest {

    // Job 6: the card plays its preview with progress, toggles the favourite, lists the artist's melodies, keeps the trail and opens buy / gift.
    @Test
    public void cardOfAMelody() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        GudokCardActivity card = openCardFromTop(0);
        assertEquals("Ранок у Києві", ((TextView) card.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Ясна Зоря", ((TextView) card.findViewById(R.id.txt_artist)).getText().toString());
        ExpandableListAdapter list = ((GudokListView) card.findViewById(R.id.melody_list)).getExpandableListAdapter();
        waitFor(() -> list.getGroupCount() == 5);
        assertEquals(View.VISIBLE, card.findViewById(R.id.text_melody).getVisibility());
        assertEquals("Осінній джаз", ((GudokListItem) list.getGroup(0)).getContent().getName());

        View play = card.findViewById(R.id.btn_play), progress = card.findViewById(R.id.play_progress);
        play.performClick();
        waitFor(() -> progress.getLayoutParams().width > 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(2, ((android.widget.ImageView) play).getDrawable().getLevel());

        ImageButton favorite = (ImageButton) card.findViewById(R.id.btn_favorite);
        favorite.performClick();
        assertTrue(FavoriteUtils.isFavorite(card, ((GudokListItem) list.getGroup(0)).getContent()) == false);
        assertEquals(1, FavoriteUtils.getFavorites(card).size());
        assertEquals(R.drawable.btn_favorite_added, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertEquals(0, FavoriteUtils.getFavorites(card).size());

        card.findViewById(R.id.btn_buy).performClick();
        assertEquals("101", shadowOf(card).getNextStartedActivity().getStringExtra("CONTENT_CODE"));
        card.findViewById(R.id.btn_gift).performClick();
        GiftActivity gift = next(card, GiftActivity.class);
        assertFalse(gift.isFinishing());

        GudokListView listView = (GudokListView) card.findViewById(R.id.melody_list);
        listView.performItemClick(null, 0, 0);
        GudokCardActivity second = next(card, GudokCardActivity.class);
        assertTrue(card.isFinishing());
        settle();
        assertEquals("Осінній джаз", ((TextView) second.findViewById(R.id.txt_title)).getText().toString());
        ((ViewGroup) second.findViewById(R.id.btn_favorite).getParent().getParent()).getChildAt(0);
        second.onBackClick(null);
        GudokCardActivity back = next(second, GudokCardActivity.class);
        settle();
        assertEquals("Ранок у Києві", ((TextView) back.findViewById(R.id.txt_title)).getText().toString());
        back.onBackClick(null);
        assertTrue(back.isFinishing());
        assertEquals(null, shadowOf(back).getNextStartedActivity());
    }
}
