package ru.ixtebex.goodok.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Play button of a melody: its drawable (at the level of the state's ordinal) with a play mark
 * (WAIT), a stop mark (PLAY) or a turning arc (LOAD) drawn over it.
 */
public class PlayButton extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();
    private AudioPlayerState state = AudioPlayerState.WAIT;

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setState(AudioPlayerState state) {
        this.state = state;
        setImageLevel(state.ordinal());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) / 3;
        paint.setStyle(state == AudioPlayerState.LOAD ? Paint.Style.STROKE : Paint.Style.FILL);
        if (state == AudioPlayerState.WAIT) {
            path.reset();
            path.moveTo(cx - r * 0.7f, cy - r);
            path.lineTo(cx + r, cy);
            path.lineTo(cx - r * 0.7f, cy + r);
            path.close();
            canvas.drawPath(path, paint);
        } else if (state == AudioPlayerState.PLAY) {
            canvas.drawRect(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f, paint);
        } else {
            arc.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arc, SystemClock.uptimeMillis() / 3 % 360, 270, false, paint);
            postInvalidateDelayed(50);
        }
    }
}
