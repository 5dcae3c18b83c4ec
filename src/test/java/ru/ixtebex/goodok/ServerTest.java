package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import goodok.stub.StubServer;
import ru.ixtebex.api.kotlin.AuthResponse;
import ru.ixtebex.api.kotlin.ClientKt;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.util.PreferencesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: a fresh server stand-in for each test, which the app reaches through goodok.api.url. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        System.setProperty("goodok.api.url", server.getBaseUrl());
        ClientKt.setMustToBeUpdated(false);
        // an animation a previous test left running would keep new ones from getting frames
        ValueAnimator.clearAllAnimations();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("goodok.api.url");
        ClientKt.setMustToBeUpdated(false);
    }

    /** Runs the main looper (and its clock) while background tasks work, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Lets the main looper and background tasks run for a while, with no condition to wait for. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Signs a subscriber in, as AuthByPasswordActivity stores it. */
    protected static void signIn(String msisdn, String password) throws Exception {
        AuthResponse response = Api.buildApi().auth(msisdn, password);
        PreferencesAdapter.setToken(App.getContext(), response.getSessionId());
        PreferencesAdapter.setMsisdn(App.getContext(), msisdn);
    }

    /** Sets up the activity that {@code from} started last, which must be of the given type. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Registers an app store that takes the app's store-page intent, and gives that intent. */
    protected static Intent installStore(Context context) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        return store;
    }
}
