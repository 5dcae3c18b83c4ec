/*
 * Checks two client-side rules against the test server: how failed API calls map to a StatusCode,
 * and how Utils.getWord picks a noun form for a count in each language. Calls are passed as
 * lambdas to assertStatus, which requires an ApiException with the expected code. The client's
 * target is switched by setting the goodok.api.url system property before each Api.buildApi()
 * call.
 */
package ru.ixtebex.goodok;

import org.junit.Test;

import java.net.ServerSocket;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.util.Lang;
import ru.ixtebex.goodok.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ClientRulesTest extends ServerTest {

    // ClientKt: an ERROR answer carries the server's code, a network failure is IO_ERROR, MUST_TO_BE_UPDATED sticks.
    @Test
    public void clientStatusMapping() throws Exception {
        // A successful category read shows first that the server is reachable, so the failures
        // below come from the setups that follow.
        assertEquals(29, Api.buildApi().getContentCategory("Топ", 1, 30).getData().size());
        assertStatus(StatusCode.INCORRECT_PASSWORD, () -> Api.buildApi().auth("380501112233", "0000"));

        String closed;
        // Port 0 binds any free port, and closing the socket at the end of the block leaves a URL
        // where nothing listens, so a call to it cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
        }
        System.setProperty("goodok.api.url", closed);
        assertStatus(StatusCode.IO_ERROR, () -> Api.buildApi().getCategories(1, 30));

        System.setProperty("goodok.api.url", server.getBaseUrl());
        synchronized (server) {
            server.getData().put("min_build", 9999);
        }
        assertStatus(StatusCode.MUST_TO_BE_UPDATED, () -> Api.buildApi().getCategories(1, 30));
        synchronized (server) {
            server.getData().put("min_build", 1000);
        }
        // The same code is still expected after min_build is lowered again, and below with the
        // unreachable URL as well, where a real request could only give IO_ERROR, so the status
        // must come without a server answer.
        assertStatus(StatusCode.MUST_TO_BE_UPDATED, () -> Api.buildApi().getCategories(1, 30));
        System.setProperty("goodok.api.url", closed);
        assertStatus(StatusCode.MUST_TO_BE_UPDATED, () -> Api.buildApi().auth("380501112233", "1111"));
    }

    // Utils.getWord: plural forms for 1, 2-4, 5+, 11-14 and 21 in UA and in RU.
    @Test
    public void pluralForms() {
        // 11-14 take the many form although they end in 1-4, while 21 and 22 follow their last
        // digit; 111 ends in 11, so it also gets the many form.
        int[] numbers = {1, 2, 4, 5, 11, 12, 14, 21, 22, 25, 111};
        assertEquals("день дні дні днів днів днів днів день дні днів днів", words(numbers, Utils.Words.DAY));
        assertEquals("бал бали балів", words(new int[]{1, 3, 13}, Utils.Words.BALL));
        Utils.selectLocale(App.getContext(), Lang.RU);
        assertEquals("день дня дня дней дней дней дней день дня дней дней", words(numbers, Utils.Words.DAY));
        assertEquals("балл балла баллов", words(new int[]{1, 3, 13}, Utils.Words.BALL));
    }

    private static String words(int[] numbers, Utils.Words word) {
        StringBuilder out = new StringBuilder();
        // A space is added only once the builder holds text, so words come out single-spaced with
        // none leading; an empty array gives an empty string.
        for (int n : numbers) out.append(out.length() > 0 ? " " : "").append(Utils.getWord(App.getContext(), n, word));
        return out.toString();
    }

    /**
     * Lets a lambda throw the checked ApiException, which Runnable cannot.
     */
    private interface Call {
        void run() throws ApiException;
    }

    private static void assertStatus(StatusCode expected, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("no ApiException");
        } catch (ApiException e) {
            assertEquals(expected, e.getStatusCode());
        }
    }
}
