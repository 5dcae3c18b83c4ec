/*
 * Feeds each touch event to a GestureDetector and turns a fling into a call of onSwipeLeft or
 * onSwipeRight when it is mostly horizontal, longer than 100 pixels and faster than 100 pixels per
 * second. Both callbacks are empty, so a subclass overrides the ones it needs. Because onTouch
 * returns false whatever the detector decides, the view's own handling of the same touch still
 * runs.
 */
package ru.ixtebex.goodok.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings as left or right swipes. Touches are not consumed, so the view still
 * scrolls and clicks as usual.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The platform may pass a null first event, and the subtraction below would then
                // throw.
                if (e1 == null) {
                    return false;
                }
                final float dx = e2.getX() - e1.getX();
                // Example: dx = -150, dy = 40 and velocityX = -900 pass all three tests, and the
                // negative dx calls onSwipeLeft.
                if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY())
                        && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
