// Stands in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh library: its Mode and OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.view.View;

public interface PullToRefreshBase<T extends View> {

    enum Mode {
        DISABLED, PULL_FROM_END
    }

    interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
