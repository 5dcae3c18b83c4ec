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
        System.out.println("T " + System.currentTimeMillis() + " 30");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        System.out.println("T " + System.currentTimeMillis() + " 31");
        GudokCardActivity card = openCardFromTop(0);
        System.out.println("T " + System.currentTimeMillis() + " 32");
        assertEquals("Ранок у Києві", ((TextView) card.findViewById(R.id.txt_title)).getText().toString());
        System.out.println("T " + System.currentTimeMillis() + " 33");
        assertEquals("Ясна Зоря", ((TextView) card.findViewById(R.id.txt_artist)).getText().toString());
        System.out.println("T " + System.currentTimeMillis() + " 34");
        ExpandableListAdapter list = ((GudokListView) card.findViewById(R.id.melody_list)).getExpandableListAdapter();
        System.out.println("T " + System.currentTimeMillis() + " 35");
        waitFor(() -> list.getGroupCount() == 5);
        System.out.println("T " + System.currentTimeMillis() + " 36");
        assertEquals(View.VISIBLE, card.findViewById(R.id.text_melody).getVisibility());
        System.out.println("T " + System.currentTimeMillis() + " 37");
        assertEquals("Осінній джаз", ((GudokListItem) list.getGroup(0)).getContent().getName());
        System.out.println("T " + System.currentTimeMillis() + " 38");

        View play = card.findViewById(R.id.btn_play), progress = card.findViewById(R.id.play_progress);
        System.out.println("T " + System.currentTimeMillis() + " 40");
        play.performClick();
        System.out.println("T " + System.currentTimeMillis() + " 41");
        waitFor(() -> progress.getLayoutParams().width > 0);
        System.out.println("T " + System.currentTimeMillis() + " 42");
        assertEquals(View.VISIBLE, progress.getVisibility());
        System.out.println("T " + System.currentTimeMillis() + " 43");
        assertEquals(2, ((android.widget.ImageView) play).getDrawable().getLevel());
        System.out.println("T " + System.currentTimeMillis() + " 44");

        ImageButton favorite = (ImageButton) card.findViewById(R.id.btn_favorite);
        System.out.println("T " + System.currentTimeMillis() + " 46");
        favorite.performClick();
        System.out.println("T " + System.currentTimeMillis() + " 47");
        assertTrue(FavoriteUtils.isFavorite(card, ((GudokListItem) list.getGroup(0)).getContent()) == false);
        System.out.println("T " + System.currentTimeMillis() + " 48");
        assertEquals(1, FavoriteUtils.getFavorites(card).size());
        System.out.println("T " + System.currentTimeMillis() + " 49");
        assertEquals(R.drawable.btn_favorite_added, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        System.out.println("T " + System.currentTimeMillis() + " 50");
        favorite.performClick();
        System.out.println("T " + System.currentTimeMillis() + " 51");
        assertEquals(0, FavoriteUtils.getFavorites(card).size());
        System.out.println("T " + System.currentTimeMillis() + " 52");

        card.findViewById(R.id.btn_buy).performClick();
        System.out.println("T " + System.currentTimeMillis() + " 54");
        assertEquals("101", shadowOf(card).getNextStartedActivity().getStringExtra("CONTENT_CODE"));
        System.out.println("T " + System.currentTimeMillis() + " 55");
        card.findViewById(R.id.btn_gift).performClick();
        System.out.println("T " + System.currentTimeMillis() + " 56");
        GiftActivity gift = next(card, GiftActivity.class);
        System.out.println("T " + System.currentTimeMillis() + " 57");
        assertFalse(gift.isFinishing());
        System.out.println("T " + System.currentTimeMillis() + " 58");

        GudokListView listView = (GudokListView) card.findViewById(R.id.melody_list);
        System.out.println("T " + System.currentTimeMillis() + " 60");
        listView.performItemClick(null, 0, 0);
        System.out.println("T " + System.currentTimeMillis() + " 61");
        GudokCardActivity second = next(card, GudokCardActivity.class);
        System.out.println("T " + System.currentTimeMillis() + " 62");
        assertTrue(card.isFinishing());
        System.out.println("T " + System.currentTimeMillis() + " 63");
        settle();
        System.out.println("T " + System.currentTimeMillis() + " 64");
        assertEquals("Осінній джаз", ((TextView) second.findViewById(R.id.txt_title)).getText().toString());
        System.out.println("T " + System.currentTimeMillis() + " 65");
        ((ViewGroup) second.findViewById(R.id.btn_favorite).getParent().getParent()).getChildAt(0);
        second.onBackClick(null);
        System.out.println("T " + System.currentTimeMillis() + " 67");
        GudokCardActivity back = next(second, GudokCardActivity.class);
        System.out.println("T " + System.currentTimeMillis() + " 68");
        settle();
        System.out.println("T " + System.currentTimeMillis() + " 69");
        assertEquals("Ранок у Києві", ((TextView) back.findViewById(R.id.txt_title)).getText().toString());
        System.out.println("T " + System.currentTimeMillis() + " 70");
        back.onBackClick(null);
        System.out.println("T " + System.currentTimeMillis() + " 71");
        assertTrue(back.isFinishing());
        System.out.println("T " + System.currentTimeMillis() + " 72");
        assertEquals(null, shadowOf(back).getNextStartedActivity());
        System.out.println("T " + System.currentTimeMillis() + " 73");
    }
}
