package ru.ixtebex.goodok;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.lists.GudokListItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CabinetTest extends ServerTest {

    private MainActivity openCabinet() throws Exception {
        long t0=System.currentTimeMillis();
        signIn("380501112233", "1111");
        System.out.println("T signin "+(System.currentTimeMillis()-t0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("T setup "+(System.currentTimeMillis()-t0));
        settle();
        System.out.println("T settle "+(System.currentTimeMillis()-t0));
        activity.findViewById(R.id.menu_cabinet).performClick();
        waitFor(() -> { System.out.println("P " + (System.currentTimeMillis()-t0) + " " + (list(activity) == null ? "-" : list(activity).getExpandableListAdapter().getGroupCount())); return list(activity) != null && list(activity).getExpandableListAdapter().getGroupCount() > 0; });
        System.out.println("T wait "+(System.currentTimeMillis()-t0));
        settle();
        return activity;
    }

    private static ExpandableListView list(MainActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.list_purchased);
    }

    @Test
    public void purchased() throws Exception {
        MainActivity activity = openCabinet();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_purchased);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int i = 0; i < a.getGroupCount(); i++) {
            GudokListItem item = (GudokListItem) a.getGroup(i);
            View v = a.getGroupView(i, false, null, list);
            CheckBox cb = v.findViewById(R.id.check_box);
            System.out.println("ITEM " + item.getType() + " " + item.getCode() + " children=" + a.getChildrenCount(i) + " cb=" + (cb == null ? null : cb.isChecked() + "/" + cb.isEnabled()));
        }
    }
}
