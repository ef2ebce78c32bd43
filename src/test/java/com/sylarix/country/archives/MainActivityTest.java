/*
 * Checks how MainActivity sets up and routes its WebView under Robolectric: the loaded URL and
 * settings, the bridge's toast, back and close calls, the back key, child windows, which links
 * stay in the app, and downloads. It also checks that FaceVerifyingActivity shows its layout. Each
 * test launches a fresh activity through setup and inspects the client, listener and interface the
 * activity installed, through the WebView's shadow.
 */
package com.sylarix.country.archives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sylarix.country.archives.tencentface.FaceVerifyingActivity;
import com.sylarix.country.archives.webview.CAAWebChromeClient;
import com.sylarix.country.archives.webview.CAAWebViewJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.caa_webview);
        shadowWebView = shadowOf(webView);
    }

    private CAAWebViewJSInterface bridge() {
        return (CAAWebViewJSInterface) shadowWebView.getJavascriptInterface("CAAWebView");
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndClients() {
        assertTrue(shadowWebView.getLastLoadedUrl().matches(
                java.util.regex.Pattern.quote(BuildConfig.CAA_WEBVIEW_URL) + "\\?caa_t=\\d+"));
        assertNotNull(bridge());
        assertTrue(shadowWebView.getWebChromeClient() instanceof CAAWebChromeClient);
        assertNotNull(shadowWebView.getWebViewClient());
        assertNotNull(shadowWebView.getDownloadListener());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // An https page may not load any http subresource.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void faceVerifyingActivityShowsItsLayout() {
        FaceVerifyingActivity faceVerifying = Robolectric.buildActivity(FaceVerifyingActivity.class).setup().get();
        ViewGroup content = faceVerifying.findViewById(android.R.id.content);
        // Only checks that the content view's first child is a FrameLayout, that is, that a layout
        // rooted in one was set.
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void backKeyStepsBackOnlyWhileThePageCan() {
        // The key listener has no public getter, so it is read by reflection from View's private
        // mListenerInfo; this breaks if Robolectric's Android version renames either field.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history the key is left unconsumed, and goBack isn't called.
        assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(true);
        // Once history exists the key is consumed and turned into exactly one goBack.
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void bridgeShowsToastGoesBackAndClosesThePage() {
        bridge().showToast("保存成功");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        shadowWebView.setCanGoBack(true);
        bridge().goBack();
        // The main looper is idled first, so any goBack the bridge queued there has run before it
        // is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        bridge().closeFaceVerifyPage();
        assertEquals("正在关闭页面", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void windowOpenLoadsTheSitesLinksInTheMainWebViewAndHandsOthersOn() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The message carries a transport, as for a request to open a new window; returning true
        // means the client put a child WebView into it.
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView child = transport.getWebView();
        // The child shares the parent's chrome client, so windows it opens are handled the same
        // way.
        assertSame(shadowWebView.getWebChromeClient(), shadowOf(child).getWebChromeClient());

        String sitePage = BuildConfig.CAA_WEBVIEW_URL + "file/1";
        // A site link followed in the child loads in the main WebView, not in the child.
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, sitePage);
        assertEquals(sitePage, shadowWebView.getLastLoadedUrl());

        // A tel: link and a link to another host both go out as ACTION_VIEW intents with the URL
        // as data.
        for (String other : new String[]{"tel:12345", "https://outside.example/"}) {
            shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, other);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(other, view.getDataString());
        }
        assertEquals(sitePage, shadowWebView.getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        // Every method of this proxy returns the parsed Uri, so only getUrl gives a fitting
        // answer; a method with another return type, such as isForMainFrame, would throw
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> android.net.Uri.parse(url));
    }

    @Test
    public void onlyTheSitesLinksLoadInTheBridgedWebView() {
        String loaded = shadowWebView.getLastLoadedUrl();
        // false lets the WebView load the site's link itself; true means the client took the link,
        // here handing the outside one to another app.
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(BuildConfig.CAA_WEBVIEW_URL + "file/1")));
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://outside.example/")));
        assertEquals(loaded, shadowWebView.getLastLoadedUrl());
        assertEquals("https://outside.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadGoesToTheDownloadManager() {
        // The title comes from the Content-Disposition argument, not from the URL path dl; the
        // type passed in is application/octet-stream, so the .pdf name is the only source of
        // application/pdf.
        shadowWebView.getDownloadListener().onDownloadStart("https://archives.example/dl?id=7", "agent",
                "attachment; filename=\"report.pdf\"", "application/octet-stream", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }
}
