/*
 * Buys one content item, whose code arrives as an intent extra. A logged-in user buys it straight
 * away with the stored token, and DoneActivity then opens. Without a login, the user types a phone
 * number and a code request is sent. The returned request id opens PurchaseConfirmActivity. Both
 * follow-up screens are opened for the same request code, so a RESULT_OK from either one closes
 * this screen. Tapping the terms text opens OfferActivity.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ixtebex.api.kotlin.ResponsePurchase;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.util.Utils;

public class PurchaseActivity extends BaseActivity {


    private static final String ARG_CONTENT_CODE = "CONTENT_CODE";
    private static final int OFFER_REQUEST_CODE = 0;
    /**
     * Request code shared by the confirmation screen and DoneActivity; onActivityResult finishes
     * this screen when either returns RESULT_OK under it.
     */
    public static final int CONFIRM_PURCHASE_SMS = 120;

    private String contentCode;
    private TextView textPurchase;
    private LinearLayout purchaseNonAuthSection;
    private PhoneEditText msisdnEditText;
    /**
     * Read once in onCreate; onPurchase uses it to choose between the direct purchase and the
     * SMS-code flow. It is not read again if the login changes while the screen is open.
     */
    private Boolean isAuth;
    private PurchaseCodeTask purchaseCodeTask;
    private PurchaseTask purchaseTask;

    public static void start(Activity activity, String code){
        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra(ARG_CONTENT_CODE, code);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.TranslucentActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setupActionBar();

        setTitle(R.string.purchase_title);

        contentCode = getIntent().getStringExtra(ARG_CONTENT_CODE);

        textPurchase = (TextView) findViewById(R.id.text_purchase);
        purchaseNonAuthSection = (LinearLayout) findViewById(R.id.view_purchase_non_auth);
        msisdnEditText = (PhoneEditText) findViewById(R.id.edit_msisdn);

        isAuth = Utils.isAuth(this);

        // The phone entry section is shown only when there is no login.
        purchaseNonAuthSection.setVisibility(isAuth ? View.GONE : View.VISIBLE);


        textPurchase.setText(Html.fromHtml(getString(R.string.purchase_text)));
        // A tap anywhere on the text opens the offer, not only a tap on the link; it opens once,
        // when the finger is lifted.
        textPurchase.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    OfferActivity.startForResult(PurchaseActivity.this, OFFER_REQUEST_CODE);
                // Returning false means this movement method does not consume the event.
                return false;
            }
        });

        findViewById(R.id.home_up_button).setOnClickListener((v) -> onBackPressed());
    }



    /**
     * With a login it buys directly. Otherwise the code request is sent only once the entered
     * phone is ready, so a tap with an incomplete number does nothing.
     */
    public void onPurchase(View view) {
        if (isAuth) {
            purchaseTask = new PurchaseTask();
            purchaseTask.execute();

        } else if (msisdnEditText.isPhoneReady()) {
            purchaseCodeTask = new PurchaseCodeTask();
            purchaseCodeTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without setting a result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK is handled; the offer screen's result under
        // OFFER_REQUEST_CODE and any non-OK result leave this screen open.
        if (CONFIRM_PURCHASE_SMS == requestCode && Activity.RESULT_OK == resultCode) {
            finish();
        }
    }

    void toConfirm(Integer purchaseRequestId) {
        PurchaseConfirmActivity.startForResult(this,CONFIRM_PURCHASE_SMS,purchaseRequestId,msisdnEditText.getRawPhone());
    }


    private class PurchaseCodeTask extends GudokAsyncTask<ResponsePurchase> {

        PurchaseCodeTask() {
            super(PurchaseActivity.this);
        }

        @Override
        protected void onSuccess(ResponsePurchase responsePurchase) {
            // The response content is the purchase request id; when it is null, no confirmation
            // screen opens.
            Integer purchaseRequestId = responsePurchase.getContent();
            if (purchaseRequestId != null) {
                toConfirm(purchaseRequestId);
            }

        }

        @Override
        protected ResponsePurchase onProcess() throws ApiException {
            // Sends the unformatted phone number together with the content code.
            return getApi().postPurchaseCodeRequest(msisdnEditText.getRawPhone(), contentCode);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            Log.d(getClass().getName(), getString(R.string.purchase_error_send_sms));
            // NOT_SUBSCRIBER shows its own message; every other status goes to the base task's
            // handling.
            switch (resultStatus) {
                case NOT_SUBSCRIBER: {
                    errorMessage(R.string.not_subscriber_error);
                    break;
                }
                default: {
                    super.onError(resultStatus);
                }
            }
        }
    }

    private class PurchaseTask extends GudokAsyncTask<Void> {

        PurchaseTask() {
            super(PurchaseActivity.this);
        }

        @Override
        protected void onSuccess(Void aVoid) {
            // Opens the done screen under CONFIRM_PURCHASE_SMS, so its RESULT_OK also closes this
            // screen through onActivityResult.
            startActivityForResult(new Intent(PurchaseActivity.this, DoneActivity.class), CONFIRM_PURCHASE_SMS);
        }

        @Override
        protected Void onProcess() throws ApiException {
            // Buys with the stored login token, not a phone number. The Void result is always
            // null: success is signalled by returning, and failure by an ApiException.
            getApi().buyAlbum(getToken(), contentCode);
            return null;
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            Log.d(getClass().getName(), getString(R.string.purchase_error_buy));
            switch (resultStatus) {
                case NOT_SUBSCRIBER: {
                    errorMessage(R.string.not_subscriber_error);
                    break;
                }
                default: {
                    super.onError(resultStatus);
                }
            }
        }
    }
}
