/*
 * Runs the page's face verification and ID-card scan through the CAAWebView bridge under
 * Robolectric, against LocalBackend, against a fixed one-answer HttpServer, or with nothing
 * listening on the port. Each test launches a fresh MainActivity with the camera granted and calls
 * the bridge. pageGot then waits for the script the activity evaluates and unpacks the JSON handed
 * to the page's callback, so the test can check code, message and data. stopBackend frees the port
 * after every test so the next one can bind it.
 */
package com.sylarix.country.archives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sylarix.country.archives.backend.LocalBackend;
import com.sylarix.country.archives.webview.CAAWebViewJSInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 5 and 6 as the page runs them, against the backend that BuildConfig names on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyOcrTest {

    /**
     * Both jobs' servers bind this one port; getPort gives -1 when the URL names no port, and
     * InetSocketAddress then throws.
     */
    private static final int PORT = URI.create(BuildConfig.FACE_VERIFY_URL).getPort();

    private MainActivity activity;
    private ShadowWebView webView;
    private CAAWebViewJSInterface bridge;
    private HttpServer server;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.caa_webview));
        bridge = (CAAWebViewJSInterface) webView.getJavascriptInterface("CAAWebView");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        if (server != null) {
            // A delay of 0 releases the port at once; the no-backend tests leave server null and
            // skip this.
            server.stop(0);
        }
    }

    /** A backend that answers what LocalBackend never would. */
    private void backendAnswering(String json) throws IOException {
        // Binds the port the app's URL names, so the app's requests reach this server; it and
        // LocalBackend can't hold the port together.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // The "/" context matches every path and checks no method, so face and OCR requests get
        // the same body.
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not chars; the two differ for the Chinese
            // message one OCR test sends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** What the page's callback function got, once the answer has come back. */
    private JsonObject pageGot(String function) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
        // work posted there runs; it stops at the first evaluated script.
        for (int i = 0; i < 500 && webView.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String script = webView.getLastEvaluatedJavascript();
        // Expects exactly name("…"): one quoted string argument and nothing after it.
        assertTrue(script, script.startsWith(function + "(\"") && script.endsWith("\")"));
        // Cuts off the name and parentheses but keeps the quotes, so Gson reads a JSON string
        // literal and undoes its escaping: f("{\"code\":\"0\"}") gives {"code":"0"}.
        String json = new Gson().fromJson(script.substring(function.length() + 1, script.length() - 1), String.class);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void faceVerifySucceedsThroughTheBackendAndSdk() throws Exception {
        server = LocalBackend.start(PORT);
        bridge.faceVerify("张三", "110101199003071234");
        JsonObject result = pageGot("faceVerifyCallBack");
        assertEquals("0", result.get("code").getAsString());
        assertEquals("人脸验证已完成", result.get("message").getAsString());
        // getLatestDialog must be non-null, so the call showed a dialog, and that dialog must be
        // closed once the callback has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void faceVerifyWaitsForTheCameraPermission() throws Exception {
        server = LocalBackend.start(PORT);
        // With the camera denied, faceVerify asks for it under request code 2002.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.faceVerify("张三", "110101199003071234");
        assertEquals(2002, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(2002, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());

        // Only the result array says granted; the application still denies CAMERA, so the flow
        // must go on from this result without checking the permission again.
        activity.onRequestPermissionsResult(2002, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("0", pageGot("faceVerifyCallBack").get("code").getAsString());
    }

    @Test
    public void faceVerifyPassesTheBackendsRefusalOn() throws Exception {
        server = LocalBackend.start(PORT);
        // An empty realName makes LocalBackend answer code 1 with this message; the page gets both
        // unchanged, the code as the string "1".
        bridge.faceVerify("", "110101199003071234");
        JsonObject result = pageGot("faceVerifyCallBack");
        assertEquals("1", result.get("code").getAsString());
        assertEquals("realName and idCardNo are required", result.get("message").getAsString());
    }

    @Test
    public void faceVerifyWithoutBackendGives100() throws Exception {
        // Nothing listens on PORT, so the request can't connect, and the page gets 100.
        bridge.faceVerify("张三", "110101199003071234");
        assertEquals("100", pageGot("faceVerifyCallBack").get("code").getAsString());
    }

    @Test
    public void faceVerifyWithIncompleteParametersFailsLoginWith101() throws Exception {
        // Code 0 comes with only faceId and orderNo, so the other parameters stay null and the
        // page gets 101.
        backendAnswering("{\"code\":0,\"msg\":\"ok\",\"data\":{\"faceId\":\"f1\",\"orderNo\":\"o1\"}}");
        bridge.faceVerify("张三", "110101199003071234");
        assertEquals("101", pageGot("faceVerifyCallBack").get("code").getAsString());
    }

    @Test
    public void ocrIdCardReturnsTheScanOfTheSignedOrder() throws Exception {
        server = LocalBackend.start(PORT);
        bridge.ocrIdCard();
        JsonObject result = pageGot("ocrIdCardCallBack");
        assertEquals("0", result.get("code").getAsString());
        assertEquals("识别成功", result.get("message").getAsString());
        // LocalBackend's order numbers are UUIDs without dashes, 32 hex chars, so the data carries
        // the order it signed.
        assertEquals(32, result.getAsJsonObject("data").get("orderNo").getAsString().length());
    }

    @Test
    public void ocrIdCardPassesTheBackendsCodeOnWithoutData() throws Exception {
        // A non-zero code and no data key: the page gets the backend's code and msg, and no data.
        backendAnswering("{\"code\":7,\"msg\":\"签名服务不可用\"}");
        bridge.ocrIdCard();
        JsonObject result = pageGot("ocrIdCardCallBack");
        assertEquals("7", result.get("code").getAsString());
        assertEquals("签名服务不可用", result.get("message").getAsString());
        assertFalse(result.has("data"));
    }

    @Test
    public void ocrIdCardAsksForTheCameraThenWithoutBackendGives203() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.ocrIdCard();
        assertEquals(2003, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant comes under 2003; with no server running, the scan then ends with the
        // connection failure code 203.
        activity.onRequestPermissionsResult(2003, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("203", pageGot("ocrIdCardCallBack").get("code").getAsString());
    }

    @Test
    public void ocrIdCardWithIncompleteParametersGives201() throws Exception {
        backendAnswering("{\"code\":0,\"msg\":\"ok\",\"data\":{\"orderNo\":\"o1\",\"appId\":\"a1\"}}");
        bridge.ocrIdCard();
        assertEquals("201", pageGot("ocrIdCardCallBack").get("code").getAsString());
    }
}
