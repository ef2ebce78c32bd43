package com.sylarix.country.archives;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric, the app's host here, launches MainActivity through its lifecycle, and
 * this prints what the screen holds. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.caa_webview));
        System.out.println("MainActivity: " + activity.getLifecycle().getCurrentState());
        System.out.println("WebView caa_webview loads: " + webView.getLastLoadedUrl());
        System.out.println("JS bridge CAAWebView: " + webView.getJavascriptInterface("CAAWebView"));
        System.out.println("chrome client: " + webView.getWebChromeClient().getClass().getSimpleName());
    }
}
