/*
 * Checks melody purchase flows from a card opened off the top list. The cases are a guest
 * confirming with an SMS code, a signed-in buyer paying by token, and the guest form's checks.
 * openPurchase chains openCardFromTop and the card's Buy button, then takes the PurchaseActivity
 * that opens. The stub server records each sent SMS as the number, ": " and the code. Billing
 * fails until a test sets a billing stub that accepts every call, so the unpaid error can be
 * checked before the paid path.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.screens.DoneActivity;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.OfferActivity;
import ru.ixtebex.goodok.screens.PurchaseActivity;
import ru.ixtebex.goodok.screens.PurchaseConfirmActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends MelodyFlowTest {

    private PurchaseActivity openPurchase(int topPosition) throws Exception {
        GudokCardActivity card = openCardFromTop(topPosition);
        card.findViewById(R.id.btn_buy).performClick();
        return next(card, PurchaseActivity.class);
    }

    // Guest: the number gets an SMS code, the code confirms; unpaid shows the error, paid reaches Done and the tone.
    @Test
    public void guestBuysWithSmsCode() throws Exception {
        PurchaseActivity purchase = openPurchase(0);
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.view_purchase_non_auth).getVisibility());
        ((PhoneEditText) purchase.findViewById(R.id.edit_msisdn)).setText("0672223344");
        // onPurchase is called directly, with a null View in place of a button click.
        purchase.onPurchase(null);
        waitFor(() -> !server.getSms().isEmpty());
        // The SMS starts with "380672223344: ", which is 12 digits, a colon and a space, 14
        // characters in all, so substring(14) is the code.
        String sms = server.getSms().get(0);
        assertTrue(sms.startsWith("380672223344: "));
        settle();
        PurchaseConfirmActivity confirm = next(purchase, PurchaseConfirmActivity.class);
        assertTrue(((TextView) confirm.findViewById(R.id.gift_note)).getText().toString().contains("380672223344"));
        ((EditText) confirm.findViewById(R.id.purchase_sms_code)).setText(sms.substring(14));

        // Billing still fails, so even the correct code shows the unknown error and no tone is
        // added.
        confirm.onPurchaseConfirm(null);
        waitFor(() -> dialogText() != null);
        assertEquals(purchase.getString(R.string.error_unknown), dialogText());
        assertEquals(0, server.getSubscriber("380672223344").withArray("tones").size());

        server.setBilling((m, c, p) -> true);
        confirm.onPurchaseConfirm(null);
        waitFor(() -> started(DoneActivity.class));
        // "101" is the tone of the first top-list cell.
        assertEquals("101", server.getSubscriber("380672223344").withArray("tones").get(0).asText());
        DoneActivity done = next(confirm, DoneActivity.class);
        done.onDone(null);
        assertTrue(done.isFinishing());
        // Faking Done's RESULT_OK closes each screen in turn, the confirm screen first and then
        // the purchase screen.
        shadowOf(confirm).receiveResult(new Intent(confirm, DoneActivity.class), Activity.RESULT_OK, new Intent());
        assertTrue(confirm.isFinishing());
        shadowOf(purchase).receiveResult(new Intent(purchase, PurchaseConfirmActivity.class), Activity.RESULT_OK, new Intent());
        assertTrue(purchase.isFinishing());
    }

    // Signed in: buy by token (unpaid shows the error, paid reaches Done); a tap on the purchase text opens the offer once.
    @Test
    public void signedInBuysByToken() throws Exception {
        signIn("380501112233", "1111");
        PurchaseActivity purchase = openPurchase(1);
        // When signed in, the number form is hidden and no SMS step follows.
        assertEquals(View.GONE, purchase.findViewById(R.id.view_purchase_non_auth).getVisibility());
        purchase.onPurchase(null);
        waitFor(() -> dialogText() != null);
        assertEquals(purchase.getString(R.string.error_unknown), dialogText());

        server.setBilling((m, c, p) -> true);
        purchase.onPurchase(null);
        waitFor(() -> started(DoneActivity.class));
        assertTrue(server.getSubscriber("380501112233").withArray("tones").toString().contains("\"201\""));
        assertTrue(server.getSms().isEmpty());

        View text = purchase.findViewById(R.id.text_purchase);
        // A down, a one-pixel move and an up count as a single tap.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 6, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 6, 5, 0));
        int offers = 0;
        // Every recorded start is drained, so a second OfferActivity would be counted too.
        for (Intent started; (started = shadowOf(purchase).getNextStartedActivity()) != null; ) {
            if (OfferActivity.class.getName().equals(started.getComponent().getClassName())) offers++;
        }
        assertEquals(1, offers);
        assertFalse(purchase.isFinishing());
    }

    // The guest form sends nothing for an incomplete number or an empty code; an unknown number and a wrong code show their errors.
    @Test
    public void guestFormChecks() throws Exception {
        PurchaseActivity purchase = openPurchase(0);
        PhoneEditText msisdn = (PhoneEditText) purchase.findViewById(R.id.edit_msisdn);
        // Nine local digits are not a full number, so nothing is sent.
        msisdn.setText("067222334");
        purchase.onPurchase(null);
        settle();
        assertTrue(server.getSms().isEmpty());
        // This number is not a subscriber on the stub, which answers with the not-subscriber
        // error.
        msisdn.setText("0991234567");
        purchase.onPurchase(null);
        waitFor(() -> purchase.getString(R.string.not_subscriber_error).equals(dialogText()));

        msisdn.setText("0672223344");
        purchase.onPurchase(null);
        waitFor(() -> started(PurchaseConfirmActivity.class));
        PurchaseConfirmActivity confirm = next(purchase, PurchaseConfirmActivity.class);
        // With the code field empty, the tap sends nothing and shows no dialog.
        confirm.onPurchaseConfirm(null);
        settle();
        assertNull(dialogText());
        // The wrong code is "0000" unless that is the real one, in which case it is "1111".
        // Billing then accepts, so the error can only come from the code.
        String code = server.getSms().get(0).substring(14);
        ((EditText) confirm.findViewById(R.id.purchase_sms_code)).setText(code.equals("0000") ? "1111" : "0000");
        server.setBilling((m, c, p) -> true);
        confirm.onPurchaseConfirm(null);
        waitFor(() -> dialogText() != null);
        assertEquals(purchase.getString(R.string.error_unknown), dialogText());
        assertEquals(0, server.getSubscriber("380672223344").withArray("tones").size());
        assertFalse(started(DoneActivity.class));
    }
}
