/*
 * Methods the page calls through the CAAWebView bridge: show a toast, go back in history, start
 * face verification or ID-card OCR in the hosting activity, and close that activity. WebView runs
 * bridge calls on a background thread, not the UI thread.
 */
package com.sylarix.country.archives.webview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.sylarix.country.archives.MainActivity;

public class CAAWebViewJSInterface {

    private static final String TAG = CAAWebViewJSInterface.class.getSimpleName();

    private Context mContext;
    private WebView mWebView;
    private Activity mFaceVerifyingContext;

    public CAAWebViewJSInterface(Context context, Activity faceVerifyingContext, WebView webView) {
        this.mContext = context;
        this.mFaceVerifyingContext = faceVerifyingContext;
        this.mWebView = webView;
    }

    @JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void goBack() {
        // WebView methods must run on the UI thread, so the history check and goBack are posted to
        // the WebView instead of run on the bridge thread.
        mWebView.post(() -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });
    }

    /**
     * 人脸核身 JS Bridge
     */
    @JavascriptInterface
    public void faceVerify(String realName, String idCardNo) {
        // mContext must be the MainActivity instance; any other context makes this cast throw
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) mContext;
        mainActivity.startTencentFaceVerify(realName, idCardNo);
    }

    @JavascriptInterface
    public void ocrIdCard() {
        MainActivity mainActivity = (MainActivity) mContext;
        Log.d(TAG, "[ocr] ocrIdCard");
        mainActivity.startTencentOcrIdCard();
    }

    @JavascriptInterface
    public void closeFaceVerifyPage() {
        // Finishes the activity passed in as mContext, not the one stored in
        // mFaceVerifyingContext.
        Toast.makeText(mContext, "正在关闭页面", Toast.LENGTH_SHORT).show();
        ((Activity) mContext).finish();
    }
}
