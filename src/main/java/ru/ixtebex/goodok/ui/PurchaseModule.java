/*
 * Builds a purchase confirmation for either a single Content version or an Album, and on
 * confirmation hands an SMS with the purchase code to the device's messaging app. purchase goes
 * straight to purchaseViaSms. That method reads the code, formats the text through getMessage with
 * the SMS templates, and shows a MessageDialog only while the activity isn't paused. The
 * constructor used decides the path: isPurchaseContent is true only when content was supplied, and
 * otherwise album is read. The optional PurchaseListener is told when the send button is pressed.
 */
package ru.ixtebex.goodok.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Version;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.util.Utils;

public class PurchaseModule {

    private final BaseActivity activity;
    private Content content;
    private Album album;
    private PurchaseListener purchaseListener;


    public PurchaseModule(BaseActivity activity, Content content) {
        this.activity = activity;
        this.content = content;
    }

    public PurchaseModule(BaseActivity activity, Album album) {
        this.album = album;
        this.activity = activity;
    }

    public void purchase(Context context, Monetization monetization){
        purchaseViaSms(context, monetization);
    }

    /**
     * Pairs the money and bonus message templates for each channel; getMessage picks one of the
     * two by the Monetization value.
     */
    private enum PurchaseMethod {
        API(R.string.msg_buy_for_money, R.string.msg_buy_for_bonus),
        SMS(R.string.msg_buy_for_money_sms, R.string.msg_buy_for_bonus_sms);

        int moneyStringRes;
        int bonusStringRes;

        PurchaseMethod(int moneyStringRes, int bonusStringRes) {
            this.moneyStringRes = moneyStringRes;
            this.bonusStringRes = bonusStringRes;
        }
    }

    private String getMessage(Context context, Monetization monetization, PurchaseMethod method){
        String message;
        if(isPurchaseContent()){
            // The version is looked up by the same Monetization key that later chooses the
            // template, so the code and price shown match the chosen payment kind.
            Version version = content.getVersions().get(monetization);

            final String code = version.getCode();
            // A fixed currency suffix is appended to the raw price value.
            final String price = version.getPrice() + " грн";
            String duration = "";
            // Duration stays empty when absent; otherwise a value of 30 becomes "30 " followed by
            // the day word Utils.getWord picks for 30.
            if (version.getDuration() != null) {
                duration = version.getDuration() + " " + Utils.getWord(context, version.getDuration(), Utils.Words.DAY);
            }

            // A missing trial period or bonus price becomes 0, so unboxing can't throw and the
            // word forms are still chosen for 0.
            final int trialPeriod = version.getTrialPeriod() == null ? 0 : version.getTrialPeriod();
            final int bonusPrice = version.getBonusPrice() == null ? 0 : version.getBonusPrice();

            String dayWord = Utils.getWord(context, trialPeriod, Utils.Words.DAY);
            String ballWord = Utils.getWord(context, bonusPrice, Utils.Words.BALL);

            // The bonus template takes six arguments in this order: code, bonus points, their
            // word, trial days, their word, money price. The money template takes code, price and
            // duration.
            if (monetization == Monetization.BONUS) {
                message = activity.getString(method.bonusStringRes, code, bonusPrice, ballWord, trialPeriod, dayWord, price);
            } else {
                message = activity.getString(method.moneyStringRes, code, price, duration);
            }
        }else{
            final String code = album.getCode();
            final String price = album.getPriceText();


            int template;
            // Albums have only money templates, so the monetization argument plays no part on this
            // branch.
            if(method == PurchaseMethod.API)
                template = R.string.msg_buy_for_money_package;
            else
                template = R.string.msg_buy_for_money_sms_package;

            message = activity.getString(template, code, price);
        }
        return message;
    }

    private void purchaseViaSms(Context context, Monetization monetization){
        String code;
        if(isPurchaseContent()) {
            Version version = content.getVersions().get(monetization);
            code = version.getCode();
        }else{
            code = album.getCode();
        }

        String message = getMessage(context, monetization, PurchaseMethod.SMS);

        // Locking the activity keeps the paused check and the storing of lastDialog together. When
        // the activity is paused, nothing is shown and the listener never fires.
        synchronized (activity) {
            if (!activity.activityPaused) {
                final String finalCode = code;
                activity.lastDialog = new MessageDialog(activity)
                        .setup(Html.fromHtml(message),
                                R.string.btn_send,
                                R.string.btn_cancel, new MessageDialog.ClickListenerAdapter() {
                                    @Override
                                    public void onClickLeft() {
                                        // BONUS purchases go to the bonus number with the body
                                        // prefixed, so code 123 gives "bonus 123". Any other
                                        // monetization sends the bare code to the money number.
                                        boolean bonus = monetization == Monetization.BONUS;
                                        String phone = activity.getString(bonus ? R.string.phone_bonus_sms : R.string.phone_money_sms);

                                        String smsMessage = bonus ? "bonus " + finalCode : finalCode;

                                        sendSms(phone, smsMessage);
                                        // lastDialog is cleared and onSuccess fires right after
                                        // sendSms returns, whether or not an SMS app was found or
                                        // the message was actually sent.
                                        activity.lastDialog = null;

                                        if(purchaseListener != null)
                                            purchaseListener.onSuccess();
                                    }
                                })
                        .setTextRightColorRes(R.color.seek_progress_background);
                activity.lastDialog.show();
            }
        }
    }

    private void sendSms(String phoneNumber, String message) {
        // ACTION_SENDTO with an sms: URI opens a composer prefilled from sms_body. The
        // resolveActivity check keeps startActivity from throwing when no app handles it; in that
        // case nothing happens.
        final Uri uri = Uri.parse("sms:" + phoneNumber);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        intent.putExtra("exit_on_sent", true);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public interface PurchaseListener{
        void onSuccess();
    }

    private boolean isPurchaseContent(){
        return content != null;
    }
}
