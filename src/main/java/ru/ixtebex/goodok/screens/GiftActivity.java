/*
 * Lets the user send the gift named by the "code" intent extra to another phone number. onCreate
 * checks sign-in once and, when signed in, hides the sender phone field so the sender comes from
 * the account. onSendGift checks the phone fields and starts SendGiftTask, which calls the API in
 * the background. A signed-in send closes the screen at once; otherwise the returned request id
 * goes to GiftConfirmActivity for SMS confirmation, and this screen closes only when that one
 * reports RESULT_OK.
 */
package ru.ixtebex.goodok.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.ixtebex.api.kotlin.ResponsePresent;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.util.Utils;

public class GiftActivity extends BaseActivity {
    /**
     * Request code for GiftConfirmActivity; onActivityResult uses it to recognise the confirmation
     * result.
     */
    public static final int CONFIRM_GIFT_SMS = 110;

    private String code; // Код предложенного подарка

    private TextView gift_note;
    private TextView label_phone_from;
    private PhoneEditText phone_from;
    private PhoneEditText phone_to;

    /**
     * Read once in onCreate; it decides which sender number is sent and whether an SMS
     * confirmation step follows.
     */
    private Boolean isAuth;

    private SendGiftTask sendGiftTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.TranslucentActionBarTheme);
        super.onCreate(savedInstanceState);

        code = getIntent().getStringExtra("code");

        setContentView(R.layout.activity_gift);

        gift_note = (TextView) findViewById(R.id.gift_note);

        label_phone_from = (TextView) findViewById(R.id.label_phone_from);
        phone_from = (PhoneEditText) findViewById(R.id.edit_phone_from);
        phone_to = (PhoneEditText) findViewById(R.id.edit_phone_to);

        isAuth = Utils.isAuth(this);

        if (isAuth) {
            gift_note.setText(R.string.gift_note_auth);
            label_phone_from.setVisibility(View.GONE);
            phone_from.setVisibility(View.GONE);
        }

        setupActionBar();
        setTitle(R.string.gift_title);
        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void onSendGift(View view) {
        // Without sign-in both numbers must be ready; signed-in users only need a recipient, since
        // the sender field is hidden.
        if (!isAuth && !phone_from.isPhoneReady()) {
            return;
        }
        if (!phone_to.isPhoneReady()) {
            return;
        }

        sendGiftTask = new SendGiftTask();
        sendGiftTask.execute();
    }

    void toConfirm(Integer reqId) {
        Intent intent = new Intent(this,GiftConfirmActivity.class);
        intent.putExtra("phone", phone_to.getRawPhone());
        intent.putExtra("reqId", reqId);
        startActivityForResult(intent, CONFIRM_GIFT_SMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CONFIRM_GIFT_SMS == requestCode) {
            if (RESULT_OK == resultCode) {
                finish();
            }
        }
    }

    private class SendGiftTask extends GudokAsyncTask<ResponsePresent> {
        public SendGiftTask() {
            super(GiftActivity.this);
        }

        @Override
        protected void onSuccess(ResponsePresent responsePresent) {

            // Sends made without sign-in need SMS confirmation; if the response has no request id,
            // nothing happens and the screen stays open.
            if (!isAuth) {
                Integer reqId = responsePresent.getPresent_request_id();
                if (reqId != null) {
                    toConfirm(reqId);
                }
            } else {
                finish();
            }
        }

        @Override
        protected ResponsePresent onProcess() throws ApiException {
            // Signed-in users send from their account number and others from the typed phone;
            // isAuth is passed along as well.
            String s = isAuth ? getMsisdn() : phone_from.getRawPhone();
            return getApi().sendPresent(getToken(),
                    phone_to.getRawPhone(),
                    s,
                    code,
                    isAuth
            );
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            switch (resultStatus) {
                // NOT_SUBSCRIBER gets its own message; every other status goes to the base
                // handler.
                case NOT_SUBSCRIBER:
                    errorMessage(R.string.not_active_service_for_abonent);
                    break;
                default:
                    super.onError(resultStatus);
                    break;
            }
        }
    }
}
