/*
 * onInterceptTouchEvent records where a touch starts. It takes over the gesture once the finger
 * moves down further than the touch slop while the list is at its top. onTouchEvent then moves the
 * list down by half the finger's travel, up to 64dp. Releasing at that limit turns refreshing on
 * and calls the listener. While refreshing is on, new pulls are refused.
 */
package ru.ixtebex.goodok.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one scrolling list. Pulling the list down past its top, while enabled, starts a refresh:
 * a spinner shows at the top until setRefreshing(false).
 */
public class PullToRefreshView extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final int pullDistance;
    private View list;
    private ProgressBar spinner;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64dp converted to pixels; the list must be pulled this far before a release starts a
        // refresh.
        pullDistance = (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child from the layout must be the list. The spinner is added after it, so it
        // draws on top.
        list = getChildAt(0);
        spinner = new ProgressBar(getContext());
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private boolean canPull() {
        // canScrollVertically(-1) is false once the list cannot scroll further up, that is, when
        // it is at its top.
        return isEnabled() && !refreshing && !list.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // DOWN is never intercepted, so the list still gets the start of every gesture.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop && canPull();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // At density 1, a finger 150px below its start gives 75, capped at 64, so a release
        // refreshes. A finger 100px down gives 50, so it does not.
        float pull = canPull() ? Math.min(Math.max(0, ev.getY() - downY) / 2, pullDistance) : 0;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= pullDistance) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        // Every event except MOVE, including UP and CANCEL, puts the list back in place.
        list.setTranslationY(ev.getActionMasked() == MotionEvent.ACTION_MOVE ? pull : 0);
        return true;
    }
}
