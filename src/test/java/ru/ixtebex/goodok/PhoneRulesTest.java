/*
 * Checks the phone formatting of PhoneUtils and the PhoneEditText on the password sign-in screen.
 * For every way of typing a number, the field's visible text, raw digits and readiness must agree.
 */
package ru.ixtebex.goodok;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.api.kotlin.widget.PhoneUtils;
import ru.ixtebex.goodok.screens.AuthByPasswordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhoneRulesTest extends ServerTest {

    // formatPhone shapes full, 80-prefixed, formatted and partial numbers as "+38 (0XX) XXX-XX-XX".
    @Test
    public void formatPhone() {
        assertEquals("+38 (050) 111-22-33", PhoneUtils.formatPhone("380501112233"));
        assertEquals("+38 (050) 111-22-33", PhoneUtils.formatPhone("80501112233"));
        assertEquals("+38 (050) 111-22-33", PhoneUtils.formatPhone("+38 (050) 111-22-33"));
        // Digits fill the mask from the left, and the mask ends after the last digit: "3805011"
        // gives "+38 (050) 11".
        assertEquals("+38 (050) 11", PhoneUtils.formatPhone("3805011"));
        assertEquals("+38", PhoneUtils.formatPhone("38"));
    }

    // The phone field keeps "+38 (0XX) XXX-XX-XX" however the number is typed, and is ready only with all 12 digits.
    @Test
    public void phoneField() {
        AuthByPasswordActivity auth = Robolectric.buildActivity(AuthByPasswordActivity.class).setup().get();
        PhoneEditText phone = (PhoneEditText) auth.findViewById(R.id.edit_msisdn);
        // A bare local number, an 80 prefix, a spaced international form and a number with two
        // extra digits all end as the same 12 digits, so surplus digits are dropped.
        for (String typed : new String[]{"0501112233", "80501112233", "+38 050 111 22 33", "050111223344"}) {
            phone.setText(typed);
            assertEquals("+38 (050) 111-22-33", phone.getText().toString());
            assertEquals("380501112233", phone.getRawPhone());
            assertTrue(phone.isPhoneReady());
        }
        // Nine local digits give 11 raw digits and a mask cut after the last digit, which is short
        // of ready.
        phone.setText("050111223");
        assertEquals("+38 (050) 111-22-3", phone.getText().toString());
        assertEquals("38050111223", phone.getRawPhone());
        assertFalse(phone.isPhoneReady());
        phone.setText("");
        assertFalse(phone.isPhoneReady());
    }
}
