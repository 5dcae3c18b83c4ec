/*
 * Tests sign-in through AuthByPasswordActivity, reached from MainActivity's cabinet button,
 * against the test server. The main activity is kept in a field so that the sign-in result can be
 * handed back to it by hand, and the offer screen it then starts can be followed. Checks use the
 * inherited dialogText and started helpers, and the SMS and subscriber data the server records.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.screens.AuthByPasswordActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.OfferActivity;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends MelodyFlowTest {

    /**
     * Set by openSignIn; the first test reads preferences through it and passes it the sign-in
     * result.
     */
    private MainActivity main;

    /**
     * Clicking the cabinet item must start AuthByPasswordActivity; settle runs the looper first,
     * so the start is recorded before next reads it.
     */
    private AuthByPasswordActivity openSignIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_cabinet).performClick();
        settle();
        return next(main, AuthByPasswordActivity.class);
    }

    private static void enter(AuthByPasswordActivity auth, String msisdn, String password) {
        ((PhoneEditText) auth.findViewById(R.id.edit_msisdn)).setText(msisdn);
        ((EditText) auth.findViewById(R.id.edit_password)).setText(password);
    }

    // The cabinet asks to sign in; recovery sends the password; sign-in shows the offer, accepting it is stored; logout clears it.
    @Test
    public void signInOfferAndLogout() throws Exception {
        AuthByPasswordActivity auth = openSignIn();
        // Recovery needs no password. The local number 0672223344 reaches the server as
        // 380672223344, as the recorded SMS "380672223344: 2222" shows.
        enter(auth, "0672223344", "");
        auth.onRecoveryPasswordClick(null);
        waitFor(() -> dialogText() != null);
        assertEquals(auth.getString(R.string.password_sent), dialogText());
        assertEquals("380672223344: 2222", server.getSms().get(0));

        enter(auth, "0672223344", "2222");
        auth.onLoginClick(null);
        waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("380672223344", PreferencesAdapter.getMsisdn(main));
        // Robolectric does not deliver activity results on its own, so the result is passed to
        // main with an intent naming AuthByPasswordActivity, letting main match it to its request.
        shadowOf(main).receiveResult(new Intent(main, AuthByPasswordActivity.class), Activity.RESULT_OK, shadowOf(auth).getResultIntent());
        waitFor(() -> started(OfferActivity.class));

        OfferActivity offer = next(main, OfferActivity.class);
        offer.findViewById(R.id.btn_done).performClick();
        waitFor(offer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        // Accepting the offer must reach the server, which then marks the subscriber's
        // offer_accepted.
        assertTrue(server.getSubscriber("380672223344").path("offer_accepted").asBoolean());

        shadowOf(main).clickMenuItem(R.id.action_menu);
        // The stored 380672223344 is shown formatted as +38 (067) 222-33-44.
        assertEquals("+38 (067) 222-33-44", ((TextView) main.findViewById(R.id.msisdn)).getText().toString());
        main.findViewById(R.id.logout).performClick();
        assertFalse(Utils.isAuth(main));
        // After logout the number panel hides, and the title shows the Top screen's string.
        assertEquals(View.GONE, main.findViewById(R.id.msisdn_panel).getVisibility());
        assertEquals(main.getString(R.string.top), ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    // Sign-in checks the number and the password before asking, says so on a wrong password; leaving the offer drops the token.
    @Test
    public void signInErrors() throws Exception {
        AuthByPasswordActivity auth = openSignIn();
        // 050111223 has one digit too few, so both login and recovery stop at the local check with
        // wrong_msisdn_error.
        enter(auth, "050111223", "1111");
        auth.onLoginClick(null);
        assertEquals(auth.getString(R.string.wrong_msisdn_error), dialogText());
        auth.onRecoveryPasswordClick(null);
        assertEquals(auth.getString(R.string.wrong_msisdn_error), dialogText());
        enter(auth, "0501112233", "");
        auth.onLoginClick(null);
        // With a valid number, an empty password is refused before any request.
        assertEquals(auth.getString(R.string.password_empty_error), dialogText());

        enter(auth, "0501112233", "2222");
        auth.onLoginClick(null);
        // The server refuses 2222 for this number, while other tests sign 380501112233 in with
        // 1111. The screen stays open, no token is stored, and the earlier refusals sent no SMS.
        waitFor(() -> auth.getString(R.string.incorrect_password).equals(dialogText()));
        assertFalse(auth.isFinishing());
        assertNull(PreferencesAdapter.getToken(auth));
        assertTrue(server.getSms().isEmpty());

        // signIn stores a token directly. Leaving the offer screen with back must drop that token
        // without marking the offer accepted on the server.
        signIn("380672223344", "2222");
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class).setup().get();
        offer.onBackPressed();
        assertFalse(Utils.isAuth(offer));
        assertFalse(server.getSubscriber("380672223344").path("offer_accepted").asBoolean());
    }
}
