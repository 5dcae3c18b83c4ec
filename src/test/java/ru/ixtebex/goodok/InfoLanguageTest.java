/*
 * Checks two menu screens of MainActivity: the info page with its links, and the language choice.
 * The open helper opens the toolbar menu, presses a menu button and returns the content frame
 * where the chosen screen is shown; both tests reach their screens through it. The language is
 * checked through PreferencesAdapter and through the labels, and a newly built activity shows that
 * the saved choice survives a restart.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Scanner;

import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.OfferActivity;
import ru.ixtebex.goodok.util.Lang;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoLanguageTest extends ServerTest {

    // Info shows the bundled page once loaded; its offer link opens OfferActivity, which a subscriber reads
    // and leaves signed in; other links open a viewer.
    @Test
    public void infoPageAndOfferLink() throws Exception {
        signIn("380501112233", "1111");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) open(activity, R.id.menu_info).findViewById(R.id.webView);
        // The UA page is expected because UA is the language before any choice is made.
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/about_ua.html", url);
        String page = new Scanner(activity.getAssets().open(url.substring(22)), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("href=\"http://offer.example/\""));
        // Robolectric loads no page, so the client's onPageFinished is called by hand; the view
        // must stay hidden until then.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Returning true means the app handles the link itself instead of the WebView loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://offer.example/"));
        OfferActivity offerActivity = next(activity, OfferActivity.class);
        assertEquals(View.GONE, offerActivity.findViewById(R.id.btn_done).getVisibility());
        assertEquals("file:///android_asset/offer_ua.html",
                shadowOf((WebView) offerActivity.findViewById(R.id.offer_view)).getLastLoadedUrl());
        assertEquals("Оферта", text(offerActivity, R.id.title));
        // Back must close the offer without signing the subscriber out.
        offerActivity.onBackPressed();
        assertTrue(offerActivity.isFinishing());
        assertTrue(Utils.isAuth(activity));

        // Any other link goes to an outside viewer as an ACTION_VIEW intent with the same URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/", viewer.getDataString());
    }

    // Language switches RU / UA, relabels the menu at once and keeps the choice for the next start.
    @Test
    public void languageRelabelsMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, R.id.menu_lang);
        // UA is the selected language before any choice is made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_ua).getVisibility());
        activity.findViewById(R.id.lang_ru).performClick();
        assertEquals(Lang.RU, PreferencesAdapter.getLang(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.select_ua).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_ru).getVisibility());
        assertEquals("Украинский", text(activity, R.id.txt_ua));
        assertEquals("ЯЗЫК", text(activity, R.id.title));
        assertEquals("КАБИНЕТ", text(activity, R.id.menu_cabinet));
        assertEquals("ЗАГРУЗИТЬ МЕЛОДИЮ", text(activity, R.id.menu_upload));
        assertEquals("Выйти", text(activity, R.id.logout));
        assertEquals("Закрыть", text(activity, R.id.menu_close));
        WebView webView = (WebView) open(activity, R.id.menu_info).findViewById(R.id.webView);
        assertEquals("file:///android_asset/about_ru.html", shadowOf(webView).getLastLoadedUrl());

        // A new activity instance reads the saved language, so its labels start in RU.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ИНФОРМАЦИЯ", text(restarted, R.id.menu_info));
        open(restarted, R.id.menu_lang);
        restarted.findViewById(R.id.lang_ua).performClick();
        assertEquals(Lang.UA, PreferencesAdapter.getLang(restarted));
        assertEquals("КАБІНЕТ", text(restarted, R.id.menu_cabinet));
        assertEquals("МОВА", text(restarted, R.id.title));
    }

    /**
     * The menu is opened through the toolbar's action_menu item before the button is clicked, and
     * settle lets the screen load before content_frame is returned.
     */
    private static View open(MainActivity activity, int menuButton) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_menu, 0);
        activity.findViewById(menuButton).performClick();
        settle();
        return activity.findViewById(R.id.content_frame);
    }
}
