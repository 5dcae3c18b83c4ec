/*
 * Asks for the next page when the list is scrolled to its end. It stays quiet if the adapter is
 * empty or already shows its footer, so it doesn't fire again while that footer is in the list.
 */
package ru.ixtebex.goodok.ui.lists;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {
    private final GudokListView.OnRefreshListener onRefreshListener;
    private final AdapterWithFooter adapterWithFooter;

    public EndlessScrollListener(AdapterWithFooter adapterWithFooter, GudokListView.OnRefreshListener onRefreshListener) {
        this.adapterWithFooter = adapterWithFooter;
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapterWithFooter == null || onRefreshListener == null || adapterWithFooter.isEmpty() || adapterWithFooter.isFooterShowing())
            return;

        int threshold = 0;
        // This is one past the last visible position. With first 10 and 5 visible it is 15: with
        // 15 items, 0 remain and onRefresh runs; with 20 items, 5 remain and it doesn't.
        int lastShowingItem = firstVisibleItem + visibleItemCount;
        int countAvailable = totalItemCount - lastShowingItem;
        if (countAvailable <= threshold) {
            onRefreshListener.onRefresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
