/*
 * Drives the page's file inputs through the chrome client MainActivity set on its WebView.
 * choose() calls onShowFileChooser with a callback that records what comes back and with params
 * that give only a mode and accept types; the tests then answer the started activity with
 * receiveResult and check what reached the callback. Pseudo accept types carry options:
 * data-filecount/N caps the number of picked files, and data-camera/photo or data-camera/video
 * start the camera, first asking for the camera permission when it is denied. The file chooser is
 * expected under request code 1002, with a GET_CONTENT intent in EXTRA_INTENT.
 */
package com.sylarix.country.archives.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sylarix.country.archives.MainActivity;
import com.sylarix.country.archives.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 8: the page's file inputs, through the chrome client that MainActivity set on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * No provider resolves these Uris; only their identity matters, as they are compared after the
     * round trip.
     */
    private static final Uri DOC_1 = Uri.parse("content://docs/1");
    private static final Uri DOC_2 = Uri.parse("content://docs/2");

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    private WebChromeClient chromeClient;
    /**
     * The last value the callback received; null after a cancel.
     */
    private Uri[] received;
    /**
     * Whether the callback ran at all, which tells a null answer apart from no answer.
     */
    private boolean answered;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.caa_webview);
        chromeClient = shadowOf(webView).getWebChromeClient();
    }

    private void choose(int mode, String... acceptTypes) {
        chromeClient.onShowFileChooser(webView, uris -> {
            received = uris;
            answered = true;
        }, new WebChromeClient.FileChooserParams() {
            // Only mode and accept types vary; the other params return false or null.
            public int getMode() {
                return mode;
            }

            public String[] getAcceptTypes() {
                return acceptTypes;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            // A client relying on createIntent would get null; the tests expect it to build its
            // own GET_CONTENT intent.
            public Intent createIntent() {
                return null;
            }
        });
    }

    /** The GET_CONTENT intent inside the chooser the client started. */
    private ShadowActivity.IntentForResult chooser() {
        // Takes the next started activity off Robolectric's record, so each call sees a new one.
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,
                started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        return started;
    }

    /** The camera was denied: the client asked for it with requestCode; now the user grants it. */
    private void askedForTheCameraThenGranted(int requestCode) {
        // Checks the code the client asked with, then grants in the application shadow and in the
        // result array alike, so the flow finds the permission granted whichever it reads.
        assertEquals(requestCode, shadowActivity.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static Intent picked(Uri... uris) {
        // The first Uri makes the clip and the rest are added as items, as a multi-select picker
        // returns them; at least one Uri is needed, or uris[0] throws.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    @Test
    public void plainTypesOpenAChooserAndHandTheChosenFilesBack() {
        choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf");
        ShadowActivity.IntentForResult started = chooser();
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both real types reach EXTRA_MIME_TYPES unchanged, and MODE_OPEN_MULTIPLE turns on
        // EXTRA_ALLOW_MULTIPLE.
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two Uris in the ClipData come back to the callback in the same order.
        shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, picked(DOC_1, DOC_2));
        assertArrayEquals(new Uri[]{DOC_1, DOC_2}, received);

        answered = false;
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "");
        started = chooser();
        assertArrayEquals(new String[]{"*/*"}, started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancel still calls back, with null, which lets the page's input open a chooser again;
        // answered and received together prove that call came.
        shadowActivity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(received);
    }

    @Test
    public void moreFilesThanTheCountAllowsAreRefusedAndChosenAgain() {
        // data-filecount/1 caps the pick at one file and is left out of the MIME types the chooser
        // gets.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "data-filecount/1");
        ShadowActivity.IntentForResult started = chooser();
        assertArrayEquals(new String[]{"image/*"}, started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, picked(DOC_1, DOC_2));
        // Two files against a cap of 1: the client toasts the limit and doesn't answer, so the
        // input stays open.
        assertEquals("不能超过 1 个文件", ShadowToast.getTextOfLatestToast());
        assertFalse(answered);

        // The client has started the chooser again under 1002, and a pick within the cap is then
        // passed on.
        shadowActivity.receiveResult(chooser().intent, Activity.RESULT_OK, picked(DOC_2));
        assertArrayEquals(new Uri[]{DOC_2}, received);
    }

    @Test
    public void oldFileChooserHandsTheChosenFileBack() {
        Uri[] old = new Uri[1];
        ((CAAWebChromeClient) chromeClient).openFileChooser(uri -> old[0] = uri, "image/*", null);
        shadowActivity.receiveResult(chooser().intent, Activity.RESULT_OK, new Intent().setData(DOC_1));
        assertEquals(DOC_1, old[0]);
    }

    @Test
    public void cameraPhotoAsksForTheCameraThenHandsTheProvidersUriBack() {
        // With the camera denied, data-camera/photo asks for it under request code 2000.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*", "data-camera/photo");
        askedForTheCameraThenGranted(2000);
        // After the grant, the next started activity is the image capture itself, not a chooser.
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals("com.sylarix.country.archives.fileProvider", photo.getAuthority());
        assertTrue(photo.getPath().matches("/pictures/\\d+\\.jpg"));

        // The camera returns no Intent, so the client hands back the output Uri it chose itself.
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received);
    }

    @Test
    public void cameraVideoRecordsAndHandsTheVideoBack() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Record";
        // Gives ACTION_VIDEO_CAPTURE an activity to resolve to in the shadow package manager; the
        // photo test registers none.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "data-camera/video");
        // The video asks for the camera under its own request code, 2001.
        askedForTheCameraThenGranted(2001);
        ShadowActivity.IntentForResult record = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        Uri video = Uri.parse("content://media/video/9");
        // Unlike the photo, the video Uri comes back as the result Intent's data and is passed on
        // as it is.
        shadowActivity.receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, received);
    }
}
