/*
 * Shows a finish screen whose done handler, back button and up button all end in
 * finishAndClosePrevious, which returns RESULT_OK with an empty intent and finishes.
 */
package ru.ixtebex.goodok.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;

public class DoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies when the window and views are created.
        setTheme(R.style.TranslucentActionBarTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);
        setupActionBar();
        setTitle(R.string.purchase_title);

        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
    }

    public void onDone(View view) {
        finishAndClosePrevious();
    }

    private void finishAndClosePrevious() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAndClosePrevious();
    }
}
