/*
 * Configures a WebView for the archives site. It loads the start page, exposes the JS bridge,
 * applies settings and cookies, and wires back-key, navigation and download handling. A link stays
 * inside the WebView only when its scheme and authority match the start page; any other link goes
 * to an outside app. Downloads are handed to the system DownloadManager. CAAWebChromeClient uses
 * this class and the static origin check for child windows.
 */
package com.sylarix.country.archives.webview;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylarix.country.archives.BuildConfig;

public class CAAWebViewConfig {

    private static final String TAG = CAAWebViewConfig.class.getSimpleName();
    private Context mContext;
    private WebView mWebView;
    private Object mWebViewJS;
    private WebChromeClient mWebChromeClient;

    public CAAWebViewConfig(Context context, WebView webView, Object webViewJS, WebChromeClient webChromeClient) {
        this.mContext = context;
        this.mWebView = webView;
        this.mWebViewJS = webViewJS;
        this.mWebChromeClient = webChromeClient;
    }

    public void initWebView() {
        // The caa_t query holds the current time in milliseconds, which makes each start URL
        // distinct so a cached copy is not reused.
        String caaWebViewUrl = BuildConfig.CAA_WEBVIEW_URL + "?caa_t=" + System.currentTimeMillis();
        Log.d(TAG, "initWebView caaWebViewUrl: " + caaWebViewUrl);
        mWebView.loadUrl(caaWebViewUrl);

        mWebView.addJavascriptInterface(mWebViewJS, "CAAWebView");

        settingDefault(mWebView);
        settingCookie(mWebView);

        // 返回键优先在 WebView 内后退
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only the key-down is acted on, so one press moves back one page; with no
                    // history, false passes the key on to the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // 自定义的 webChromeClient
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 档案站点内的链接由 WebView 自己加载，站外链接交给外部应用，不带 JS Bridge
                if (isArchivesUrl(request.getUrl().toString())) {
                    return false;
                }
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "no app for: " + request.getUrl());
                }
                // true is returned even when no app can open the link, so the WebView never loads
                // off-site pages.
                return true;
            }
        });

        // Every download the page triggers goes to the system download manager; the user agent,
        // MIME type and length that WebView supplies are not used.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            doDownloadBySystem(url, contentDisposition);
        });
    }

    /**
     * 默认设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void settingDefault(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false); //不支持缩放
        webSettings.setBuiltInZoomControls(false); //不使用内置的缩放控件
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // File access stays on, but scripts loaded from file URLs cannot read other files or other
        // origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // window.open
        // Together with the line above, this lets window.open reach the chrome client's
        // onCreateWindow instead of loading in the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setAllowFileAccess(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setNeedInitialFocus(false);
        webSettings.setGeolocationEnabled(false);

        // 自适应屏幕
        webSettings.setUseWideViewPort(true);
        // The wide viewport honours the page's viewport meta tag, and turning overview mode off
        // keeps pages from being zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(false);

        // 不允许混合内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * 是否与档案页面同源（协议、主机与端口相同）
     */
    public static boolean isArchivesUrl(String url) {
        // The match is exact and case-sensitive on both parts, so the same host over plain http,
        // or on a different port, does not match. A URL without a scheme has a null scheme and
        // never matches.
        Uri archives = Uri.parse(BuildConfig.CAA_WEBVIEW_URL);
        Uri uri = Uri.parse(url);
        return archives.getScheme().equals(uri.getScheme()) && archives.getEncodedAuthority().equals(uri.getEncodedAuthority());
    }

    /**
     * 设置 cookie
     */
    public void settingCookie(WebView webView) {
        CookieManager instance = CookieManager.getInstance();
        // CookieManager is process-wide, but the third-party flag is set per WebView, so each
        // child window needs this call as well.
        instance.setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * 系统下载器下载
     */
    private void doDownloadBySystem(String url, String contentDisposition) {
        Log.d(TAG, "down: url: " + url);
        Log.d(TAG, "down: contentDisposition: " + contentDisposition);
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // guessFileName prefers the name in Content-Disposition and otherwise derives one from the
        // URL.
        String fileName = URLUtil.guessFileName(url, contentDisposition, null);
        Log.d(TAG, "doDownloadBySystem fileName: " + fileName);
        // The file is saved to the shared Downloads folder under that name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setDescription("下载中");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        // The notification stays after completion so the user can open the file.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // mimeType
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
        Log.d(TAG, "down mimeType -> " + mimeType);
        request.setMimeType(mimeType);
        downloadManager.enqueue(request);
    }
}
