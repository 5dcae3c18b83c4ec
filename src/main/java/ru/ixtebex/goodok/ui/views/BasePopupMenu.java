/*
 * Popup menu built from a list of strings, where each entry is coloured and enabled according to
 * whether it is the selected index and whether an optional checker allows it. The menu registers
 * itself as its own click listener and returns false, so clicks are not consumed unless a subclass
 * (the constructor is protected) overrides onMenuItemClick.
 */
package ru.ixtebex.goodok.ui.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

public class BasePopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * ARGB colours: opaque black for the selected entry, opaque grey for the rest, and a mostly
     * transparent grey for disabled entries.
     */
    private static final int SELECTED_COLOR = 0xff000000;
    private static final int DISABLED_COLOR = 0x307f7f7f;
    private static final int DEFAULT_COLOR = 0xff7f7f7f;

    protected BasePopupMenu(Context context, View anchor) {
        super(context, anchor);
        setOnMenuItemClickListener(this);
    }

    public BasePopupMenu init(List<String> items, int selectedIndex) {
        init(items, selectedIndex, null);
        return this;
    }

    /**
     * Only the entry whose position equals selectedIndex is marked selected, so a negative or
     * out-of-range index selects none. A null checker treats every entry as available. Calling
     * this again appends entries rather than replacing them.
     */
    public BasePopupMenu init(List<String> items, int selectedIndex, AvailableChecker checker) {
        int index = 0;
        for (String item : items) {
            boolean available = true;
            if (checker != null) {
                available = checker.available(item);
            }
            addItem(item, index++ == selectedIndex, available);
        }
        return this;
    }


    private void addItem(String name, boolean selected, boolean available) {
        SpannableString spanString = new SpannableString(name);
        int color;
        // Availability wins over selection: an unavailable entry at selectedIndex still gets the
        // disabled colour and is disabled.
        if (available) {
            if (selected) {
                color = SELECTED_COLOR;
            } else {
                color = DEFAULT_COLOR;
            }
        } else {
            color = DISABLED_COLOR;
        }
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        getMenu().add(spanString).setEnabled(available);
    }


    /**
     * Returning false leaves the click unhandled; subclasses override this to act on a chosen
     * entry.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }


    public interface AvailableChecker {

        boolean available(String item);
    }
}
