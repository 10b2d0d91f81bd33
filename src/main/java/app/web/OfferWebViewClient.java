/*
 * WebViewClient whose shouldOverrideUrlLoading returns false for every URL. The WebView then loads
 * each one itself, with no filtering by scheme or host.
 */
package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the offer pages: the page and every link followed from it load inside the
 * WebView, never in an outside browser.
 */
public final class OfferWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
