/*
 * Collects the SMS code for a pending gift request and confirms it with the server. The recipient
 * phone and request id come from the intent that GiftActivity builds. ConfirmGiftTask sends them
 * with the typed code in the background, and on success the screen returns RESULT_OK so the
 * calling screen closes too.
 */
package ru.ixtebex.goodok.screens;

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

public class GiftConfirmActivity extends BaseActivity  {


    private EditText sms_code;
    private Integer reqId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.TranslucentActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_confirm);
        sms_code = (EditText) findViewById(R.id.sms_code);

        TextView gift_note = (TextView)findViewById(R.id.gift_note);
        // The layout text serves as a format pattern, and the recipient phone is inserted into it.
        String text = gift_note.getText().toString();

        Intent intent = getIntent();

        String phone = intent.getStringExtra("phone");
        // A missing request id becomes 0, which onGiftSMSConfirm treats as nothing to confirm.
        reqId = intent.getIntExtra("reqId", 0);

        gift_note.setText(String.format(text, phone));

        setupActionBar();
        setTitle(R.string.confirmation);
        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
    }

    public void onGiftSMSConfirm(View view) {
        if (reqId == 0 || sms_code.getText().length() <= 0) {
            return;
        }

        ConfirmGiftTask confirmGiftTask = new ConfirmGiftTask();
        confirmGiftTask.execute();
    }

    /**
     * The RESULT_OK result is what makes GiftActivity finish as well; leaving by the back button
     * sets no result, so that screen stays open.
     */
    private void finishAndClosePrevious() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private class ConfirmGiftTask extends GudokAsyncTask<Void> {

        ConfirmGiftTask() {
            super(GiftConfirmActivity.this);
        }

        @Override
        protected void onSuccess(Void responsePresent) {
            finishAndClosePrevious();
        }

        @Override
        protected Void onProcess() throws ApiException {
            getApi().sendPresentConfirm(reqId, sms_code.getText().toString());
            return null;
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // The base handler shows the error. The screen stays open so the code can be entered
            // again.
            Log.d(getClass().getName(),"Ошибка при подтверждении смс");
            super.onError(resultStatus);
        }

    }
}
