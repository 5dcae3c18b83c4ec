/*
 * Asks the user to rate the app, with five tappable stars and three buttons. The stars only change
 * their holders' backgrounds through setSelection. Each button records an outcome via
 * PreferencesAdapter and dismisses: rate and never mark rating as done, and later stores a
 * next-rate time one interval ahead.
 */
package ru.ixtebex.goodok.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RateDialog extends Dialog {
    private static final int LEVEL_UNSELECTED = 0;
    private static final int LEVEL_SELECTED = 1;

    /**
     * Seven days in milliseconds: 7×24×60×60×1000 = 604,800,000, which fits in an int before
     * widening to long.
     */
    public static final long MIN_RATE_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000;

    private LinearLayout starHolders;

    public RateDialog(Activity activity) {
        // The Calligraphy wrapper gives the dialog's inflated views that library's font handling.
        super(CalligraphyContextWrapper.wrap(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        // Touches outside the dialog don't dismiss it, so a stray tap can't close it without a
        // choice.
        setCanceledOnTouchOutside(false);

        Button buttonRate = (Button) findViewById(R.id.btn_rate);
        buttonRate.setOnClickListener(v -> doRate());

        Button buttonLater = (Button) findViewById(R.id.btn_later);
        buttonLater.setOnClickListener(v -> doLater());

        Button buttonNever = (Button) findViewById(R.id.btn_never);
        buttonNever.setOnClickListener(v -> doNever());

        findViewById(R.id.star1).setOnClickListener(starClickListener);
        findViewById(R.id.star2).setOnClickListener(starClickListener);
        findViewById(R.id.star3).setOnClickListener(starClickListener);
        findViewById(R.id.star4).setOnClickListener(starClickListener);
        findViewById(R.id.star5).setOnClickListener(starClickListener);

        starHolders = (LinearLayout) findViewById(R.id.startsHolder);
        // Opens with all five stars selected.
        setSelection(4);
    }

    /**
     * Sets the background level of every child up to index to selected and the rest to unselected;
     * index 2 lights the first three. The index isn't stored anywhere.
     */
    private void setSelection(int index) {
        for (int i = 0; i < starHolders.getChildCount(); i++) {
            View starHolder = starHolders.getChildAt(i);
            starHolder.getBackground().setLevel(i <= index ? LEVEL_SELECTED : LEVEL_UNSELECTED);
        }
    }

    private View.OnClickListener starClickListener = v -> {
        switch (v.getId()) {
            case R.id.star1:
                setSelection(0);
                break;
            case R.id.star2:
                setSelection(1);
                break;
            case R.id.star3:
                setSelection(2);
                break;
            case R.id.star4:
                setSelection(3);
                break;
            case R.id.star5:
                setSelection(4);
                break;
        }
    };

    private void doRate() {
        Utils.gotoApp(getContext());
        PreferencesAdapter.doneRate(getContext());
        dismiss();
    }

    private void doLater() {
        // Schedules the next prompt seven days from now.
        PreferencesAdapter.setNextRateTime(getContext(), System.currentTimeMillis() + MIN_RATE_INTERVAL_MS);
        dismiss();
    }

    private void doNever() {
        PreferencesAdapter.doneRate(getContext());
        dismiss();
    }
}
