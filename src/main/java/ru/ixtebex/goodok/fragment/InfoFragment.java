/*
 * Shows an about page from a bundled HTML asset in a WebView and routes link taps either to the
 * in-app offer screen or to an external viewer. If building the view throws, the error is logged,
 * a dialog suggests reinstalling the WebView, and an empty View is returned so the fragment still
 * has content.
 */
package ru.ixtebex.goodok.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.screens.OfferActivity;
import ru.ixtebex.goodok.ui.MessageDialog;

public class InfoFragment extends SlideMenuFragment {

    private static final String TAG = InfoFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.fragment_info, container, false);

            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The WebView is made visible only once the page has finished loading.
                    webView.setVisibility(View.VISIBLE);
                }

                // The offer link opens in the app, other web links go to an external viewer.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        if (url.equalsIgnoreCase("http://offer.example/")) {
                            OfferActivity.start(getContext(), false);
                            return true;
                        } else if (url.startsWith("https://") || url.startsWith("http://")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                    }
                    return false;
                }
            });
            // The asset file name comes from a string resource.
            webView.loadUrl("file:///android_asset/" + getString(R.string.about_html));
            return v;

        } catch (Exception e) {
            // Any exception while building the view, including one from WebView creation, ends up
            // here.
            Log.e(TAG, e.getMessage(), e);
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setup(Html.fromHtml(getString(R.string.error_reinstall_webview)), 0, R.string.ok,
                    new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickRight() {
                            dialog.hide();
                        }
                    })
                    .show();
            // An empty placeholder view is returned because onCreateView must still return a view.
            return new View(getContext());
        }
    }
}
