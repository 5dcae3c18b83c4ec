/*
 * Expandable list of GudokListItem rows that is wider than the screen by the edit-button width and
 * starts shifted left by that amount, so the edit column sits off-screen until setEditMode slides
 * it in. The view installs one scroll listener of its own and forwards every scroll event to any
 * number of listeners added later, including the endless-scroll one. Group clicks are turned into
 * item callbacks, and footer rows are ignored.
 */
package ru.ixtebex.goodok.ui.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.views.Editable;

public class GudokListView extends ExpandableListView implements Editable {

    /**
     * AbsListView keeps only one OnScrollListener, so init installs a dispatcher that forwards to
     * these in the order they were added. Calling setOnScrollListener later would replace that
     * dispatcher, and these listeners would then get no events.
     */
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    public GudokListView(Context context) {
        super(context);
        init(context);
    }

    public GudokListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GudokListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Added through the fan-out list, so endless scrolling works alongside any other scroll
     * listeners rather than replacing them.
     */
    public void initEndlessScroll(AdapterWithFooter adapter, OnRefreshListener onRefreshListener) {
        addOnScrollListener(new EndlessScrollListener(adapter, onRefreshListener));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the height the superclass measured but forces the width to the screen width plus
        // the edit-button width, whatever the spec says; e.g. a 1080 px screen and a 96 px button
        // give 1176 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = calcDeletableWidth(getContext());
        setMeasuredDimension(width, getMeasuredHeight());
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    private int calcDeletableWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels + context.getResources().getDimensionPixelOffset(R.dimen.edit_button_width);
    }

    @Override
    public void setEditMode(boolean needShow) {
        // Animates translationX to 0 to reveal the edit column, or to minus the button width to
        // hide it again.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", needShow ? 0 : -getContext().getResources().getDimension(R.dimen.edit_button_width));
        animator.start();
    }

    private void init(Context context) {
        // сдвигаем список влево на ширину кнопки редактирования
        int width = context.getResources().getDimensionPixelOffset(R.dimen.edit_button_width);
        ViewHelper.setX(this, -width);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwards each callback to every registered listener, so none of them has to call
                // setOnScrollListener itself.
                for (OnScrollListener l : scrollListeners) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (OnScrollListener l : scrollListeners) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        // скрываем индикатор групп
        setGroupIndicator(null);
    }



    /**
     * Returning true for a null or footer group consumes the click, so nothing expands and no
     * callback fires. For any other group the listener, if non-null, is notified, and false lets
     * the default expand or collapse go ahead.
     */
    public void setGudokItemClickListener(final GudokItemClickListener gudokItemClickListener, final GudokListAdapter adapter) {
        super.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                GudokListItem listItem = adapter.getGroup(groupPosition);
                if (listItem == null || listItem.isFooter()) {
                    return true;
                }
                if (gudokItemClickListener != null) {
                    gudokItemClickListener.onClick(listItem);
                }
                return false;
            }
        });
    }



    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface GudokItemClickListener {

        void onClick(GudokListItem gudokListItem);
    }
}
