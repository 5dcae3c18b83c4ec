/*
 * Values are doubles within the absolute range. toX and toValue map linearly between a value and
 * an x position inset by thumbRadius on each side, and this needs absoluteMax to be greater than
 * absoluteMin. A touch picks a thumb on DOWN, moves it on DOWN and MOVE, and clamps it against the
 * other thumb. The play line is placed between the two thumbs by its percent.
 */
package ru.ixtebex.goodok.ui.views.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A range in seconds with two thumbs that select a part of it, each labelled m:ss, and an
 * optional play progress line given in percent of the selected part.
 */
public class RangeSeekBar extends View {
    private static final int COLOR_RANGE = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFFE60000;
    private static final int COLOR_PROGRESS = 0xFF333333;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float thumbRadius;
    /**
     * The rule kept by every setter and by touch is absoluteMin ≤ selectedMin ≤ selectedMax ≤
     * absoluteMax. All four start at 0.
     */
    private double absoluteMin, absoluteMax, selectedMin, selectedMax;
    private double playProgress;
    private boolean playProgressShown;
    private boolean draggingMax;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRangeValues(float min, float max) {
        absoluteMin = min;
        absoluteMax = max;
        // The minimum is clamped first and the maximum is then clamped against it. For example, a
        // selection of 10–50 with a new range of 0–30 becomes 10–30.
        selectedMin = clamp(selectedMin, min, max);
        selectedMax = clamp(selectedMax, selectedMin, max);
        invalidate();
    }

    public void setSelectedMaxValue(double value) {
        // A value below the current minimum is raised to it.
        selectedMax = clamp(value, selectedMin, absoluteMax);
        invalidate();
    }

    public double getSelectedMinValue() {
        return selectedMin;
    }

    public double getSelectedMaxValue() {
        return selectedMax;
    }

    public double getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public void setPlayProgress(double percent) {
        playProgress = clamp(percent, 0, 100);
        invalidate();
    }

    public void showPlayProgressBar() {
        // Each time the line is shown it starts again from the left thumb.
        playProgress = 0;
        playProgressShown = true;
        invalidate();
    }

    public void hidePlayProgressBar() {
        playProgressShown = false;
        invalidate();
    }

    private static double clamp(double value, double min, double max) {
        // If min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private float toX(double value) {
        // With a width of 300px, a thumbRadius of 10, a range of 0–60 and a value of 30, the
        // result is 10 + 0.5 × 280 = 150.
        return (float) (thumbRadius + (value - absoluteMin) / (absoluteMax - absoluteMin) * (getWidth() - 2 * thumbRadius));
    }

    private double toValue(float x) {
        return absoluteMin + (x - thumbRadius) / (getWidth() - 2 * thumbRadius) * (absoluteMax - absoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent. The height is 48dp unless the parent's spec says
        // otherwise.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track runs just above the bottom edge. The labels sit at the top, one text size
        // down.
        float y = getHeight() - thumbRadius - density, minX = toX(selectedMin), maxX = toX(selectedMax);
        paint.setStrokeWidth(4 * density);
        paint.setColor(COLOR_RANGE);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(COLOR_SELECTED);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
        paint.setColor(COLOR_PROGRESS);
        drawLabel(canvas, selectedMin, minX);
        drawLabel(canvas, selectedMax, maxX);
        if (playProgressShown) {
            // A progress of 50 with minX 100 and maxX 200 puts the line at 150.
            float x = minX + (float) (playProgress / 100) * (maxX - minX);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(x, y - thumbRadius, x, y + thumbRadius, paint);
        }
    }

    private void drawLabel(Canvas canvas, double seconds, float x) {
        // 75.4 seconds rounds to 75, which gives "1:15".
        int s = (int) Math.round(seconds);
        String label = String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        float half = paint.measureText(label) / 2;
        // The label's centre is kept within half its width of each edge, so labels near the ends
        // are not cut off.
        canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, x)), paint.getTextSize(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        double value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With a selection of 10–50, a touch at 40 is 10 from the maximum and 30 from the
                // minimum, so the maximum moves. A touch at 60 also moves the maximum. A tie moves
                // the minimum unless the touch lies above the maximum.
                draggingMax = Math.abs(value - selectedMax) < Math.abs(value - selectedMin) || value > selectedMax;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (draggingMax) {
                    selectedMax = clamp(value, selectedMin, absoluteMax);
                } else {
                    selectedMin = clamp(value, absoluteMin, selectedMax);
                }
                invalidate();
                return true;
            default:
                // UP and other events are consumed without changes. draggingMax keeps its value
                // until the next DOWN.
                return true;
        }
    }
}
