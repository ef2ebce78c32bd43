/*
 * Bridges the page's file inputs and window.open calls to native Android screens.
 * onShowFileChooser, or openFileChooser on older WebViews, stores the WebView callback and reads
 * the accept list, pulling custom data-filecount and data-camera entries out of it. It then either
 * starts a photo or video capture behind a camera permission check, or opens a document chooser.
 * Results come back only through activityResultHandler, which the hosting activity has to call
 * from onActivityResult; it enforces the count limit, answers the pending callback and clears it.
 * Child windows get their own configured WebView whose links go back to the main WebView or out to
 * other apps.
 */
package com.sylarix.country.archives.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sylarix.country.archives.common.Const;
import com.sylarix.country.archives.util.CameraUtil;
import com.sylarix.country.archives.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CAAWebChromeClient extends WebChromeClient {

    private Activity mActivity = null;
    /**
     * Passed to every child window's config, so popups expose the same JS bridge as the main page.
     */
    private CAAWebViewJSInterface mWebViewJSInterface;
    /**
     * The main WebView; archive-site links clicked in a child window are loaded here.
     */
    private WebView mWebView;

    /**
     * Pending callback for the pre-Lollipop openFileChooser path; set to null once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; each result handler delivers to it once and then
     * sets it to null.
     */
    private ValueCallback<Uri[]> mUploadMessageAboveL;

    /**
     * Output URI of the last photo capture; a successful TAKE_PHOTO result returns this URI
     * because the result intent is not read for photos.
     */
    private Uri mImageUri;
    private static final String TAG = CAAWebChromeClient.class.getSimpleName();

    // 默认值，单选文件
    private int mUploadModel = FileChooserParams.MODE_OPEN;

    // accept 中 data-camera 参数的值
    // 用于判断是否是单纯的选择文件
    private String mChooserCamera = CHOOSER_VALUE_CAMERA_TYPE_DEFAULT;

    // input标签中accept属性的值
    private String[] mAcceptType = new String[0];

    public CAAWebChromeClient(Activity activity, CAAWebViewJSInterface webViewJSInterface, WebView webView) {
        this.mActivity = activity;
        this.mWebViewJSInterface = webViewJSInterface;
        this.mWebView = webView;
    }

    /**
     * 处理window.open()
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // The child reuses this client and the JS interface, so file inputs and bridge calls in a
        // popup behave as in the main page.
        WebView childWebView = new WebView(view.getContext());

        // 设置新的WebView
        CAAWebViewConfig caaWebViewConfig = new CAAWebViewConfig(mActivity, childWebView, mWebViewJSInterface, this);
        // initWebView installs its own WebViewClient; the one set below replaces it because
        // setWebViewClient is called afterwards.
        caaWebViewConfig.initWebView();
        caaWebViewConfig.settingDefault(childWebView);
        caaWebViewConfig.settingCookie(childWebView);

        // 档案站点的链接交给主 WebView 加载，其他链接交给外部应用打开
        childWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (CAAWebViewConfig.isArchivesUrl(url)) {
                    mWebView.loadUrl(url);
                    return true;
                }
                // If no app can handle the URL, the exception is swallowed and the link is
                // dropped; true is returned either way, so the child WebView never navigates
                // itself.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    // no operation
                }
                return true;
            }
        });

        // WebView expects the new window through the WebViewTransport carried in resultMsg;
        // sending the message completes window.open, and returning true tells WebView a window was
        // created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Only logs the closing window's URLs and leaves the rest to the default implementation.
        Log.d(TAG, "onCloseWindow: " + window.getUrl());
        Log.d(TAG, "onCloseWindow getOriginalUrl: " + window.getOriginalUrl());

        super.onCloseWindow(window);
    }

    /**
     * As of Android-4.1-JellyBean
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.d(TAG, "openFileChooser: >= 4.1");
        Log.d(TAG, "openFileChooser 4.1 acceptType: " + acceptType);
        Log.d(TAG, "openFileChooser 4.1 capture: " + capture);

        mUploadMessage = uploadMsg;

        // This also resets the file-count limit and camera type, so settings from an earlier input
        // do not carry over.
        mAcceptType = getDefaultAcceptTypes();
        startChooseFile();
    }

    /**
     * As of Android-5.0-Lollipop
     *
     * @param webView:            WebView
     * @param filePathCallback:   ValueCallback
     * @param fileChooserParams : FileChooserParams
     * @return boolean
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.d(TAG, "onShowFileChooser: >= 5.0");
        mUploadMessageAboveL = filePathCallback;

        // ValueCallback model
        mUploadModel = fileChooserParams.getMode();

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // <input accept=""/>
        if (acceptTypes != null && "".equals(acceptTypes[0])) {
            mAcceptType = getDefaultAcceptTypes();
        } else {
            // Custom entries are removed here and stored in mChooserFileCount and mChooserCamera,
            // which is why the switch below must run after this call.
            mAcceptType = setCustomParameter(acceptTypes);
        }


        // Example: an accept entry data-camera/photo sets mChooserCamera to photo, so the camera
        // opens instead of a chooser; an unknown value such as data-camera/scan falls to the
        // default and opens the chooser.
        switch (mChooserCamera) {
            case CHOOSER_VALUE_CAMERA_TYPE_PHOTO:
                // The capture starts now only if the camera permission is already held; otherwise
                // a permission request goes out with this code and the callback stays pending.
                PermissionUtil.checkCameraPermission(mActivity, Const.PERMISSIONS_TAKE_PHOTO_RESULT_CODE, this::startTakePhoto);
                break;
            case CHOOSER_VALUE_CAMERA_TYPE_VIDEO:
                PermissionUtil.checkCameraPermission(mActivity, Const.PERMISSIONS_RECORD_VIDEO_RESULT_CODE, this::startRecordVideo);
                break;
            default:
                startChooseFile();
                break;
        }

        // Returning true tells WebView that the callback will be answered later, from
        // activityResultHandler.
        return true;
    }

    /**
     * 默认类型处理
     *
     * @return 默认*\/*
     */
    private String[] getDefaultAcceptTypes() {
        setDefaultChooserParam();
        return new String[]{"*/*"};
    }

    /**
     * 自定义参数事件
     *
     * @param params 选择文件特殊参数 如: 选择文件过滤条件、其他属性
     * @return 处理完后
     */
    private String[] setCustomParameter(String[] params) {
        // Resetting first means a value survives only if this accept list sets it again.
        setDefaultChooserParam();
        List<String> strings = new ArrayList<>(Arrays.asList(params));

        Iterator<String> it = strings.iterator();
        while (it.hasNext()) {
            String param = it.next();
            // Entries look like data-filecount/3. Splitting on "/" must give exactly two parts, so
            // data-filecount or data-filecount/3/4 are dropped without changing the limit.
            if (param.startsWith(CHOOSER_KEY_FILE_COUNT)) {
                String[] dataFileCount = param.split(CUSTOM_DELIMITER);
                if (dataFileCount.length == 2) {
                    try {
                        // A non-number such as data-filecount/abc is logged and leaves the limit
                        // null, which means no limit.
                        mChooserFileCount = Integer.valueOf(dataFileCount[1].trim());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "文件数量参数设置有误");
                    }
                }
                // Removed whether or not it parsed, so custom entries never reach the MIME filter.
                it.remove();
            } else if (param.startsWith(CHOOSER_KEY_CAMERA_TYPE)) {
                String[] dataCamera = param.split(CUSTOM_DELIMITER);
                if (dataCamera.length == 2) {
                    try {
                        // Any text is accepted here; only photo and video change behavior in
                        // onShowFileChooser.
                        mChooserCamera = dataCamera[1].trim();
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "文件数量参数设置有误");
                    }
                }
                it.remove();
            }
        }
        if (strings.size() == 0) {
            return new String[]{"*/*"};
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Upper bound on files in a multi-select pick, where null means no bound; setCustomParameter
     * sets it and activityResultHandler checks it.
     */
    private Integer mChooserFileCount;

    private static final String CHOOSER_KEY_FILE_COUNT = "data-filecount";
    private static final String CHOOSER_KEY_CAMERA_TYPE = "data-camera";
    private static final String CHOOSER_VALUE_CAMERA_TYPE_PHOTO = "photo";
    private static final String CHOOSER_VALUE_CAMERA_TYPE_VIDEO = "video";
    private static final String CHOOSER_VALUE_CAMERA_TYPE_DEFAULT = "upload";
    private static final String CUSTOM_DELIMITER = "/";

    /**
     * 重置自定义参数为默认值
     */
    private void setDefaultChooserParam() {
        // 选择文件的个数
        mChooserFileCount = null;
        // 相机类型
        mChooserCamera = CHOOSER_VALUE_CAMERA_TYPE_DEFAULT;
    }

    /**
     * 拍照
     */
    public void startTakePhoto() {
        // The file goes in the app-specific external Pictures folder and is named by the current
        // time in milliseconds, so each capture gets a new file.
        File imageFile = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        File uploadFileDir = imageFile.getParentFile();

        if (!uploadFileDir.exists()) {
            uploadFileDir.mkdirs();
        }
        // An unwritable folder is only logged; the capture still starts.
        if (!uploadFileDir.canWrite()) {
            Log.d(TAG, "不可写");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mImageUri = FileProvider.getUriForFile(mActivity, "com.sylarix.country.archives.fileProvider", imageFile);
        } else {
            mImageUri = Uri.fromFile(imageFile);
        }

        // mImageUri is kept for uploadMessageAboveLReceive, which returns it on a successful
        // result.
        CameraUtil.takePicture(mActivity, mImageUri, Const.TAKE_PHOTO_RESULT_CODE);
    }

    /**
     * 录制视频
     */
    public void startRecordVideo() {
        // 创建启动视频捕获的Intent
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // If no app handles video capture, nothing starts and the pending callback is not answered
        // here.
        if (takeVideoIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            Log.d(TAG, "video startActivityForResult ");
            mActivity.startActivityForResult(takeVideoIntent, Const.RECORD_VIDEO_RESULT_CODE);
        } else {
            Log.d(TAG, "video no start  ");
        }
    }

    /**
     * 用户选择文件
     */
    public void startChooseFile() {
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to items that can be opened as streams.
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Log.d("upload", "openImageChooserActivity: " + Arrays.toString(mAcceptType));
        contentSelectionIntent.setType(mAcceptType.length == 1 ? mAcceptType[0] : "*/*");
        // 支持多种格式过滤
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mAcceptType);
        // Multi-select is requested only when the page's input allowed it.
        if (mUploadModel == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent intentChooser = Intent.createChooser(contentSelectionIntent, "选择文件");
        // Also called again from activityResultHandler when a pick exceeds the file-count limit.
        mActivity.startActivityForResult(intentChooser, Const.FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 处理选择/拍照/录制视频
     *
     * @param requestCode 请求类型
     * @param resultCode  返回结果
     * @param intent      其他数据
     */
    public void activityResultHandler(int requestCode, int resultCode, Intent intent) {
        // The limit check runs before dispatch and only for multi-select picks returned as
        // ClipData. Example: with data-filecount/3 and five files picked, a toast shows the limit
        // and the chooser reopens, while the callback stays pending for the next pick.
        if (mUploadModel == FileChooserParams.MODE_OPEN_MULTIPLE && intent != null && intent.getClipData() != null) {
            if (mChooserFileCount != null && intent.getClipData().getItemCount() > mChooserFileCount) {
                Toast.makeText(mActivity, "不能超过 " + mChooserFileCount + " 个文件", Toast.LENGTH_SHORT).show();
                startChooseFile();
                return;
            }
        }

        switch (requestCode) {
            // Photo results share the chooser handler, which swaps in mImageUri for this request
            // code.
            case Const.TAKE_PHOTO_RESULT_CODE:
                chooseFileResultHandler(requestCode, resultCode, intent);
                break;
            case Const.RECORD_VIDEO_RESULT_CODE:
                recordVideResultHandler(resultCode, intent);
                break;
            case Const.FILE_CHOOSER_RESULT_CODE:
                chooseFileResultHandler(requestCode, resultCode, intent);
                break;
            default:
                // Any other request code cancels the pending callback with null.
                activityResultDefaultHandler();
                break;
        }
    }

    /**
     * Answers at most one callback with null, checking the legacy one first.
     */
    private void activityResultDefaultHandler() {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        } else if (mUploadMessageAboveL != null) {
            mUploadMessageAboveL.onReceiveValue(null);
            mUploadMessageAboveL = null;
        }
    }

    private void recordVideResultHandler(int resultCode, Intent intent) {
        // Returns early when no chooser is waiting, for example when a result arrives after the
        // callback was already answered.
        if (mUploadMessage == null && mUploadMessageAboveL == null) {
            return;
        }
        Uri results = null;
        // Check that the response is a good one
        if (intent != null) {
            if (resultCode == Activity.RESULT_OK) {
                // If the file request was a video, get the result
                results = intent.getData();
            }
        }

        // The Lollipop callback gets a one-element array on success and an empty array otherwise.
        // The legacy callback gets the data URI, possibly null, on RESULT_OK, or Uri.EMPTY
        // otherwise.
        if (mUploadMessageAboveL != null) {
            if (resultCode == Activity.RESULT_OK && results != null) {
                mUploadMessageAboveL.onReceiveValue(new Uri[]{results});
            } else {
                mUploadMessageAboveL.onReceiveValue(new Uri[]{});
            }
            mUploadMessageAboveL = null;
        } else if (mUploadMessage != null) {
            if (resultCode == Activity.RESULT_OK) {
                mUploadMessage.onReceiveValue(results);
            } else {
                mUploadMessage.onReceiveValue(Uri.EMPTY);
            }
            mUploadMessage = null;
        }

    }

    private void chooseFileResultHandler(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "FILE_CHOOSER_RESULT_CODE");

        // >= Android 5.0+(API 21)
        if (mUploadMessageAboveL != null) {
            uploadMessageAboveLReceive(requestCode, resultCode, intent);
        }
        else if (mUploadMessage != null) {
            // The legacy path reads only intent.getData(), photo results included, and delivers
            // null when the pick was cancelled.
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * upload Message Above L
     *
     * @param requestCode 请求结果类型
     * @param resultCode  返回结果
     * @param intent      其他数据
     */
    private void uploadMessageAboveLReceive(int requestCode, int resultCode, Intent intent) {
        if (mUploadMessageAboveL == null) {
            return;
        }

        // Stays null unless RESULT_OK, and delivering null tells WebView the pick was cancelled.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Activity.RESULT_OK");
            // For a photo the intent is not read; the URI prepared in startTakePhoto is returned.
            if (requestCode == Const.TAKE_PHOTO_RESULT_CODE) {
                results = new Uri[]{mImageUri};
                Log.d(TAG, "requestCode == TAKE_PHOTO_RESULT_CODE");
            } else {
                if (intent != null) {
                    Log.d(TAG, "intent != null");

                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();

                    // Multi-select picks arrive as ClipData, one URI per item.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    // 单个文件时以 dataString 为准
                    if (dataString != null) {
                        Log.d(TAG, "-->upload dataString: " + dataString);
                        // When both are present, this single URI replaces the ClipData list built
                        // above.
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        }

        // Setting the field to null right after delivery keeps this callback from being answered
        // twice.
        mUploadMessageAboveL.onReceiveValue(results);
        mUploadMessageAboveL = null;
    }
}
