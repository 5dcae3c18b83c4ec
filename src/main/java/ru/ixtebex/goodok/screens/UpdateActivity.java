package ru.ixtebex.goodok.screens;

import android.os.Bundle;
import android.view.View;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.util.Utils;

/**
 * Shown when the server answers MUST_TO_BE_UPDATED; its button leads to the app's store page.
 */
public class UpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
    }

    public void onUpdateClick(View view) {
        Utils.gotoApp(this);
    }
}
