/*
 * Lets the user type the SMS code that confirms a purchase whose id and phone number arrive in the
 * launching intent, with the phone number inserted into the note on screen. A confirm tap with a
 * non-zero id and a non-empty code starts a background task that posts both to the API. On success
 * it opens DoneActivity for a result, and when that returns OK this screen reports RESULT_OK to
 * its own caller and finishes.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;

public class PurchaseConfirmActivity extends BaseActivity {

    private static final String ARG_CONTENT_REG_ID = "REG_ID";
    private static final String ARG_CONTENT_MSISDN = "MSISDN";
    public static final int CONFIRM_PURCHASE_CHECK = 130;

    private Integer reqId;
    private EditText purchase_sms_code;

    /**
     * regId is unboxed into an int extra, so it must not be null; the caller gets this screen's
     * result in its onActivityResult under resultId.
     */
    public static void startForResult(Activity context, Integer resultId, Integer regId, String msisdn) {
        Intent intent = new Intent(context, PurchaseConfirmActivity.class);
        intent.putExtra(ARG_CONTENT_REG_ID, regId);
        intent.putExtra(ARG_CONTENT_MSISDN, msisdn);
        context.startActivityForResult(intent, resultId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before the layout is inflated.
        setTheme(R.style.TranslucentActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_confirm);

        purchase_sms_code = (EditText) findViewById(R.id.purchase_sms_code);

        final Intent extras = getIntent();
        // A missing extra yields 0, which onPurchaseConfirm treats as no request.
        reqId = extras.getIntExtra(ARG_CONTENT_REG_ID, 0);
        final TextView giftNote = (TextView) findViewById(R.id.gift_note);
        // The layout text of gift_note is used as a format pattern, and its placeholder is filled
        // with the phone number from the intent.
        final String note = giftNote.getText().toString();
        final String phone = extras.getStringExtra(ARG_CONTENT_MSISDN);
        giftNote.setText(String.format(note, phone));

        setupActionBar();
        setTitle(R.string.confirmation);

        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());

    }

    public void onPurchaseConfirm(View view) {
        // Both conditions must hold, or the tap does nothing; each qualifying tap starts a new
        // task.
        if (reqId != 0 && purchase_sms_code.getText().length() > 0) {
            final PurchaseConfirmTask purchaseConfirmTask = new PurchaseConfirmTask();
            purchaseConfirmTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the DoneActivity started in onSuccess closes this screen; any
        // other result leaves it open.
        if (CONFIRM_PURCHASE_CHECK == requestCode && Activity.RESULT_OK == resultCode) {
            this.finishAndClosePrevious();
        }
    }

    private void finishAndClosePrevious() {
        final Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller receives the default canceled result.
        finish();
    }

    private class PurchaseConfirmTask extends GudokAsyncTask<Void> {

        PurchaseConfirmTask() {
            super(PurchaseConfirmActivity.this);
        }

        @Override
        protected void onSuccess(Void responsePresent) {
            startActivityForResult(new Intent(PurchaseConfirmActivity.this, DoneActivity.class), CONFIRM_PURCHASE_CHECK);
        }

        @Override
        protected Void onProcess() throws ApiException {
            // The code is read from the field at the time the task runs; null is returned because
            // the call has no payload.
            getApi().postPurchaseRequest(reqId, purchase_sms_code.getText().toString());
            return null;
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            Log.d(getClass().getName(), getString(R.string.purchase_error_confirm_sms));
            // NOT_SUBSCRIBER gets its own message; every other status goes to the base handling.
            switch (resultStatus) {
                case NOT_SUBSCRIBER: {
                    errorMessage(R.string.not_subscriber_error);
                    break;
                }
                default:
                    super.onError(resultStatus);
            }
        }
    }
}
