/*
 * Exercises gifting the first tone of the top list from its card, using the test server's billing
 * and its record of sent SMS. A guest enters both numbers, gets a code by SMS on the sender's
 * number and confirms it in GiftConfirmActivity; a signed-in user enters only the recipient and
 * the gift is sent directly. Billing refuses until setBilling installs a rule that returns true,
 * so each test sees the error path before the success path, checked through the recipient's stored
 * tones.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.screens.GiftActivity;
import ru.ixtebex.goodok.screens.GiftConfirmActivity;
import ru.ixtebex.goodok.screens.GudokCardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftTest extends MelodyFlowTest {

    /**
     * Opens the card for position 0 of the top list, presses gift and returns the GiftActivity it
     * started.
     */
    private GiftActivity openGift() throws Exception {
        GudokCardActivity card = openCardFromTop(0);
        card.findViewById(R.id.btn_gift).performClick();
        return next(card, GiftActivity.class);
    }

    // Guest: from and to numbers, the SMS code to the sender confirms; unpaid shows the error and keeps the screen, paid gives the tone and closes both.
    @Test
    public void guestGivesWithSmsCode() throws Exception {
        GiftActivity gift = openGift();
        assertEquals(View.VISIBLE, gift.findViewById(R.id.edit_phone_from).getVisibility());
        ((PhoneEditText) gift.findViewById(R.id.edit_phone_from)).setText("0501112233");
        ((PhoneEditText) gift.findViewById(R.id.edit_phone_to)).setText("0672223344");
        // The local numbers must be turned into full ones: 0501112233 is expected to reach the
        // server as 380501112233.
        gift.onSendGift(null);
        waitFor(() -> started(GiftConfirmActivity.class));
        String sms = server.getSms().get(0);
        assertTrue(sms.startsWith("380501112233: "));
        GiftConfirmActivity confirm = next(gift, GiftConfirmActivity.class);
        assertEquals(confirm.getString(R.string.gift_confirm_note, "380672223344"),
                ((TextView) confirm.findViewById(R.id.gift_note)).getText().toString());
        ((EditText) confirm.findViewById(R.id.sms_code)).setText(sms.substring(14));

        // Billing still refuses here, so the error shows, the screen stays open and no tone is
        // given.
        confirm.onGiftSMSConfirm(null);
        waitFor(() -> dialogText() != null);
        assertEquals(confirm.getString(R.string.error_unknown), dialogText());
        assertFalse(confirm.isFinishing());
        assertEquals("[]", server.getSubscriber("380672223344").withArray("tones").toString());

        server.setBilling((m, c, p) -> true);
        // The same code is sent again, so it must stay valid after a refused payment.
        confirm.onGiftSMSConfirm(null);
        waitFor(confirm::isFinishing);
        assertEquals("[\"101\"]", server.getSubscriber("380672223344").withArray("tones").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Robolectric does not pass results between activities, so the OK result is handed to
        // GiftActivity here to check that it closes as well.
        shadowOf(gift).receiveResult(new Intent(gift, GiftConfirmActivity.class), Activity.RESULT_OK, new Intent());
        assertTrue(gift.isFinishing());
    }

    // Signed in: only the recipient is asked and the gift goes at once; unpaid shows the error.
    @Test
    public void signedInGivesAtOnce() throws Exception {
        signIn("380933334455", "3333");
        GiftActivity gift = openGift();
        assertEquals(View.GONE, gift.findViewById(R.id.edit_phone_from).getVisibility());
        assertEquals(gift.getString(R.string.gift_note_auth), ((TextView) gift.findViewById(R.id.gift_note)).getText().toString());
        ((PhoneEditText) gift.findViewById(R.id.edit_phone_to)).setText("0672223344");
        gift.onSendGift(null);
        waitFor(() -> dialogText() != null);
        assertEquals(gift.getString(R.string.error_unknown), dialogText());

        server.setBilling((m, c, p) -> true);
        gift.onSendGift(null);
        waitFor(gift::isFinishing);
        assertEquals("[\"101\"]", server.getSubscriber("380672223344").withArray("tones").toString());
        // No SMS was recorded, so the signed-in path never asks for a code.
        assertTrue(server.getSms().isEmpty());
    }

    // The guest form sends nothing without both numbers or with an empty code; an unknown recipient is told apart.
    @Test
    public void guestFormChecks() throws Exception {
        GiftActivity gift = openGift();
        PhoneEditText from = (PhoneEditText) gift.findViewById(R.id.edit_phone_from);
        PhoneEditText to = (PhoneEditText) gift.findViewById(R.id.edit_phone_to);
        to.setText("0672223344");
        // Sent with only the recipient; the next attempt has the sender but a recipient one digit
        // short, and neither may send an SMS.
        gift.onSendGift(null);
        from.setText("0501112233");
        to.setText("067222334");
        gift.onSendGift(null);
        settle();
        assertTrue(server.getSms().isEmpty());
        // A well-formed recipient that the server does not serve gives its own message.
        to.setText("0991234567");
        gift.onSendGift(null);
        waitFor(() -> gift.getString(R.string.not_active_service_for_abonent).equals(dialogText()));

        to.setText("0672223344");
        gift.onSendGift(null);
        waitFor(() -> started(GiftConfirmActivity.class));
        GiftConfirmActivity confirm = next(gift, GiftConfirmActivity.class);
        server.setBilling((m, c, p) -> true);
        // The code field is left empty, so even with billing accepting nothing is given and the
        // screen stays open.
        confirm.onGiftSMSConfirm(null);
        settle();
        assertFalse(confirm.isFinishing());
        assertEquals("[]", server.getSubscriber("380672223344").withArray("tones").toString());
    }
}
