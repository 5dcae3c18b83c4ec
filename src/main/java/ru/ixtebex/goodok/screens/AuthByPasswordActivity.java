/*
 * Checks the phone and password on the main thread, then starts a background task that signs in,
 * or a task that sends only the phone to ask for a password reminder. AuthTask treats an answer
 * without a session id as a wrong password. Otherwise it saves the session, sets the result and
 * closes the screen. Both tasks use GudokAsyncTask's progress dialog and error handling. AuthTask
 * gives only INCORRECT_PASSWORD a message of its own.
 */
package ru.ixtebex.goodok.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import ru.ixtebex.api.kotlin.AuthResponse;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.util.PreferencesAdapter;

/**
 * Sign-in by phone number and password. On success the token and msisdn are stored and the
 * result carries "offer_should_be_shown" from the server's answer.
 */
public class AuthByPasswordActivity extends BaseActivity {

    private PhoneEditText msisdnEditText;
    private EditText passwordEditText;

    public static void start(Fragment fragment) {
        // The caller must check request code 22 in its onActivityResult to read the result that
        // AuthTask.onSuccess sets.
        fragment.startActivityForResult(new Intent(fragment.getContext(), AuthByPasswordActivity.class), 22);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_by_password);
        // onTitleChanged writes into R.id.title only once getSupportActionBar() is non-null, so
        // setupActionBar has to run before setTitle or the title never shows.
        setupActionBar();
        setTitle(R.string.auth_title);
        // Leaving this way sets no result, so the caller gets the activity's default of
        // RESULT_CANCELED.
        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
        msisdnEditText = (PhoneEditText) findViewById(R.id.edit_msisdn);
        passwordEditText = (EditText) findViewById(R.id.edit_password);
    }

    public void onLoginClick(View view) {
        String password = passwordEditText.getText().toString();
        // The phone is checked before the password, so when both are wrong only the phone error
        // shows.
        if (!msisdnEditText.isPhoneReady()) {
            MessageDialog.messageBox(this, R.string.wrong_msisdn_error);
        } else if (password.isEmpty()) {
            MessageDialog.messageBox(this, R.string.password_empty_error);
        } else {
            // The raw phone sent here is the same value that onSuccess later stores as the msisdn.
            new AuthTask(msisdnEditText.getRawPhone(), password).execute();
        }
    }

    public void onRecoveryPasswordClick(View view) {
        if (!msisdnEditText.isPhoneReady()) {
            MessageDialog.messageBox(this, R.string.wrong_msisdn_error);
        } else {
            new RecoveryPasswordTask(msisdnEditText.getRawPhone()).execute();
        }
    }

    private class AuthTask extends GudokAsyncTask<AuthResponse> {
        private final String msisdn;
        private final String password;

        AuthTask(String msisdn, String password) {
            // With this constructor the task shows a progress dialog and reports errors in a
            // MessageDialog, not in an error layout.
            super(AuthByPasswordActivity.this);
            this.msisdn = msisdn;
            this.password = password;
        }

        @Override
        protected AuthResponse onProcess() throws ApiException {
            return getApi().auth(msisdn, password);
        }

        @Override
        protected void onSuccess(AuthResponse authResponse) {
            String token = authResponse.getSessionId();
            // A successful call whose session id is null or empty gets the same message as a
            // rejected password.
            if (token == null || token.isEmpty()) {
                errorMessage(R.string.incorrect_password);
                return;
            }
            // Both values are saved before setResult and finish, so the screen that gets RESULT_OK
            // can already read them from preferences.
            PreferencesAdapter.setToken(AuthByPasswordActivity.this, token);
            PreferencesAdapter.setMsisdn(AuthByPasswordActivity.this, msisdn);
            setResult(RESULT_OK, new Intent().putExtra("offer_should_be_shown", authResponse.getOfferShouldBeShown()));
            finish();
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Every other status goes to the base handling: the update screen, logout, or the
            // network or unknown message.
            if (resultStatus == StatusCode.INCORRECT_PASSWORD) {
                errorMessage(R.string.incorrect_password);
            } else {
                super.onError(resultStatus);
            }
        }
    }

    private class RecoveryPasswordTask extends GudokAsyncTask<String> {
        private final String msisdn;

        RecoveryPasswordTask(String msisdn) {
            super(AuthByPasswordActivity.this);
            this.msisdn = msisdn;
        }

        @Override
        protected String onProcess() throws ApiException {
            return getApi().recoveryPassword(msisdn);
        }

        @Override
        protected void onSuccess(String result) {
            MessageDialog.messageBox(AuthByPasswordActivity.this, R.string.password_sent);
        }
    }
}
