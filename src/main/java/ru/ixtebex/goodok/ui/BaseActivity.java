package ru.ixtebex.goodok.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of every screen: Calligraphy fonts, the chosen language, the layout's toolbar as the action
 * bar.
 */
public class BaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getName();

    /**
     * Set once the activity is destroyed, so no dialog is shown on it any more. Read and written
     * under the activity's lock together with lastDialog.
     */
    public volatile boolean activityPaused;
    public Dialog lastDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.selectLocale(this, PreferencesAdapter.getLang(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            activityPaused = true;
            if (lastDialog != null) {
                lastDialog.dismiss();
                lastDialog = null;
            }
        }
        super.onDestroy();
    }

    /**
     * The title shows in the toolbar's own R.id.title view, in place of the action bar's.
     */
    protected void setupActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        final TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null && getSupportActionBar() != null) {
            titleView.setText(title);
        }
    }

    public void showActionBar(boolean show) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void startActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    protected void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void showError(int messageId) {
        showError(getString(messageId));
    }

    protected void showError(String message) {
        new MessageDialog(this).setup(message, 0, R.string.ok, new MessageDialog.ClickListenerAdapter()).show();
    }

    /**
     * Opens the phone list of the contacts; the chosen row comes back to onActivityResult under
     * request code 103.
     */
    protected void pickContact() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 103);
    }

    protected void stopTask(AsyncTask asyncTask) {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }
}
