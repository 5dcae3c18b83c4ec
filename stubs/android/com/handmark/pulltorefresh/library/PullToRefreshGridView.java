// Stands in for com.handmark.pulltorefresh.library.PullToRefreshGridView of the Android-PullToRefresh library: a grid
// that, in mode PULL_FROM_END, calls its listener when pulled up at its end, once until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Unlike the library's class, a layout that wraps a GridView reached through getRefreshableView,
 * this stub is itself the GridView and draws no pull indicator.
 */
public class PullToRefreshGridView extends GridView implements PullToRefreshBase<GridView> {
    private final int pullDistance;
    private Mode mode = Mode.DISABLED;
    private OnRefreshListener<GridView> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<GridView> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mode == Mode.PULL_FROM_END && !refreshing
                && listener != null && downY - ev.getY() >= pullDistance && !canScrollVertically(1)) {
            refreshing = true;
            listener.onRefresh(this);
        }
        return super.dispatchTouchEvent(ev);
    }
}
