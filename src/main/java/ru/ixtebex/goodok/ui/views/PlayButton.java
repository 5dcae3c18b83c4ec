package ru.ixtebex.goodok.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Play button of a melody: its drawable, at the level of the state's ordinal, shows play (WAIT),
 * loading (LOAD) or stop (PLAY).
 */
public class PlayButton extends ImageView {

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setState(AudioPlayerState state) {
        setImageLevel(state.ordinal());
    }
}
