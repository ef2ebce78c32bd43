/*
 * Hosts the app's web page in a WebView and runs native face verification and ID-card OCR for it.
 * Each flow has a public entry point that checks camera permission, posts to the server for signed
 * SDK parameters, logs the SDK in, opens the SDK screen, and returns the outcome to the page as
 * JSON through a global JavaScript callback. If permission has to be asked for,
 * onRequestPermissionsResult resumes the flow by request code. One progress dialog, rebuilt at the
 * start of each flow, covers the request and the SDK login.
 */
package com.sylarix.country.archives;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.sylarix.country.archives.bean.FaceVerifyInputDataDTO;
import com.sylarix.country.archives.bean.OcrIdCardVO;
import com.sylarix.country.archives.bean.OcrInputDataDTO;
import com.sylarix.country.archives.common.CAABaseResponse;
import com.sylarix.country.archives.common.Const;
import com.sylarix.country.archives.common.H5CallBackResult;
import com.sylarix.country.archives.tencentface.FaceVerifyingActivity;
import com.sylarix.country.archives.util.PermissionUtil;
import com.sylarix.country.archives.webview.CAAWebChromeClient;
import com.sylarix.country.archives.webview.CAAWebViewConfig;
import com.sylarix.country.archives.webview.CAAWebViewJSInterface;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;
import com.tencent.cloud.huiyansdkocr.WbCloudOcrSDK;
import com.tencent.cloud.huiyansdkocr.tools.WbCloudOcrConfig;

import java.io.IOException;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    private WebView mWebView;
    private CAAWebViewJSInterface mWebViewJSInterface;
    private CAAWebChromeClient mCaaWebChromeClient;
    /**
     * Created with the activity and handed to the JavaScript interface in onCreate; this class
     * itself calls nothing on it.
     */
    private FaceVerifyingActivity faceVerifyingActivity = new FaceVerifyingActivity();
    private ProgressDialog progressDlg;
    /**
     * Name and ID number of the latest face request, kept so the permission-grant branch can
     * restart the flow, since that callback receives no arguments of its own.
     */
    private String mRealName;
    private String mIdCardNo;

    /**
     * A single HTTP client is shared by the face-parameter and OCR-signature requests.
     */
    private WeOkHttp myOkHttp = new WeOkHttp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.caa_webview);

        // Construction order matters: the chrome client needs the interface, and the config object
        // needs the view, the interface and the client before initWebView wires them together.
        mWebViewJSInterface = new CAAWebViewJSInterface(this,
            faceVerifyingActivity, mWebView);
        mCaaWebChromeClient = new CAAWebChromeClient(this, mWebViewJSInterface, mWebView);

        CAAWebViewConfig caaWebViewConfig =
            new CAAWebViewConfig(this, mWebView, mWebViewJSInterface, mCaaWebChromeClient);
        caaWebViewConfig.initWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded, whatever its request code, so the chrome client must
        // ignore codes it did not start.
        mCaaWebChromeClient.activityResultHandler(requestCode, resultCode, data);
    }

    public void startTencentFaceVerify(String realName, String idCardNo) {
        Log.d(TAG,"startTencentFaceVerify");
        // Stored before the permission check because the grant path in onRequestPermissionsResult
        // reads these fields, not the arguments.
        this.mRealName = realName;
        this.mIdCardNo = idCardNo;
        PermissionUtil.checkCameraPermission(this, Const.PERMISSIONS_FACE_CAMARE_REQUEST_CODE, () -> {
            doStartTencentFaceVerify(mRealName, mIdCardNo);
        });
    }

    /**
     * Replaces any previous dialog and shows it for the whole request and login. The parameters go
     * straight into the query string, so realName "A" and idCardNo "1" give FACE_VERIFY_URL +
     * "?realName=A&idCardNo=1".
     */
    public void doStartTencentFaceVerify(String realName, String idCardNo) {
        initProgress();
        showLoading();
        String url = BuildConfig.FACE_VERIFY_URL + "?realName=" + realName + "&idCardNo=" + idCardNo;
        Log.d(TAG, "[face] doStartTencentFaceVerify url: " + url);
        myOkHttp.post(url)
            .execute(new WeReq.Callback<CAABaseResponse<FaceVerifyInputDataDTO>>() {
                @Override
                public void onStart(WeReq weReq) {
                }

                @Override
                public void onSuccess(WeReq weReq, CAABaseResponse<FaceVerifyInputDataDTO> responseData) {
                    Log.d(TAG, "[face] requestTcFaceVerifyInputData onSuccess response: " + responseData);
                    // Only code 0 continues. The dialog stays up here and is hidden in the SDK
                    // login callbacks. Any other code goes to the page as its decimal string,
                    // together with the server message.
                    if (responseData.getCode() == 0) {
                        openTencentFaceService(responseData.getData());
                    } else {
                        hideLoading();
                        faceVerifyCallBack(String.valueOf(responseData.getCode()), responseData.getMsg());
                    }
                }

                @Override
                public void onFailed(WeReq weReq, WeReq.ErrType errType, int httpCode, String message, IOException e) {
                    Log.d(TAG, "[face] faceId请求失败:code=" + httpCode + ",message=" + message);
                    // A transport or HTTP failure reaches the page as the fixed
                    // H5_FACEID_REQUEST_ERROR code instead of the server's code.
                    hideLoading();
                    faceVerifyCallBack(Const.H5_FACEID_REQUEST_ERROR, "获取人脸认证参数失败");
                }

                @Override
                public void onFinish() {
                }
            });
    }

    /**
     * Packs the server-signed fields, in the constructor's order, together with GRADE mode into
     * the SDK input. The other keys are SDK option names: Chinese UI, white theme, no video
     * upload, no voice prompts and no SDK log. The verify screen may only start after
     * onLoginSuccess, so startWbFaceVerifySdk is nested inside it.
     */
    public void openTencentFaceService(FaceVerifyInputDataDTO faceVerifyInputDataDTO) {
        Log.d(TAG,"[face] openTencentFaceService");
        Bundle inputData = new Bundle();
        WbCloudFaceVerifySdk.InputData sdkInputData = new WbCloudFaceVerifySdk.InputData(
                faceVerifyInputDataDTO.getFaceId() ,
                faceVerifyInputDataDTO.getOrderNo(),
                faceVerifyInputDataDTO.getAppId(),
                faceVerifyInputDataDTO.getVersion(),
                faceVerifyInputDataDTO.getNonce(),
                faceVerifyInputDataDTO.getUserId(),
                faceVerifyInputDataDTO.getSign(),
                FaceVerifyStatus.Mode.GRADE,
                faceVerifyInputDataDTO.getLicense()
        );
        inputData.putSerializable("inputData", sdkInputData);

        inputData.putString("WBFaceVerifyLanguage", "WBFaceVerifyLanguage_zh_cn");
        inputData.putString("colorMode", "white");
        inputData.putBoolean("videoUpload", false);
        inputData.putBoolean("playVoice", false);
        //设置是否开启log
        inputData.putBoolean("isEnableLog", false);

        //设置上传中提示文案
        inputData.putString("customerTipsInUpload", "正在处理，请稍后！");


        WbCloudFaceVerifySdk.getInstance().initSdk(this, inputData, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                // 登录成功后，才能起刷脸页面
                Log.i(TAG,"[face] onLoginSuccess" + faceVerifyInputDataDTO);
                hideLoading();
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(MainActivity.this, new WbCloudFaceVerifyResultListener() {
                    //核验结果回调,在onFinish中释放sdk
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // Maps the SDK result to a page code. Null gives H5_FACE_VERIFY_NULL and
                        // success gives H5_SUCCESS_CODE. An error in the compare-server domain
                        // also gives H5_SUCCESS_CODE and the same message, so the page cannot tell
                        // that case from success. Other errors pass the SDK's own code and
                        // description, and a missing error object gives H5_FACE_VERIFY_ERROR_NULL.
                        // Every branch falls through to release the SDK afterwards.
                        if (result == null) {
                            Log.e(TAG,"[face] sdk返回结果为空！");
                            faceVerifyCallBack(Const.H5_FACE_VERIFY_NULL, "未获得人脸验证结果，请重新验证。");
                        } else if (result.isSuccess()) {
                            Log.d(TAG,"[face] 刷脸成功! Sign=" + result.getSign() + "; liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity() +
                                    "userImageString=" + result.getUserImageString() + "; orderNo= " + result.getOrderNo());
                            faceVerifyCallBack(Const.H5_SUCCESS_CODE, "人脸验证已完成");
                        } else {
                            WbFaceError error = result.getError();
                            if(error != null){
                                Log.d(TAG,"[face] 刷脸失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                                if(error.getDomain().equals("WBFaceErrorDomainCompareServer")){
                                    //对比失败，直接结束即可
                                    Log.d(TAG,"对比失败，liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                    faceVerifyCallBack(Const.H5_SUCCESS_CODE, "人脸验证已完成");
                                }else{
                                    faceVerifyCallBack(error.getCode(), error.getDesc());
                                }
                            }else{
                                Log.e(TAG,"[face] sdk返回error为空！");
                                faceVerifyCallBack(Const.H5_FACE_VERIFY_ERROR_NULL, "人脸验证失败，无法获取错误信息，请稍后重试。");
                            }
                        }
                        // 刷脸完成，释放sdk
                        WbCloudFaceVerifySdk.getInstance().release();

                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                Log.i(TAG,"[face] onLoginFailed");
                // The dialog is hidden and the page told before the error is logged. The SDK is
                // released here as well, since no verify screen will run to release it.
                hideLoading();
                faceVerifyCallBack(Const.H5_FACE_VERIFY_LOGIN_FAILED, "人脸验证登录失败");
                if(error != null){
                    Log.d(TAG,"[face] 登录失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                }else{
                    Log.e(TAG,"[face] sdk返回error为空！");
                }

                WbCloudFaceVerifySdk.getInstance().release();
            }
        });
    }


    /**
     * OCR entry point. It needs no caller data, so nothing is stored before the permission check.
     */
    public void startTencentOcrIdCard() {
        Log.d(TAG,"startTencentOcrIdCard");
        PermissionUtil.checkCameraPermission(this, Const.PERMISSIONS_OCR_CAMARE_REQUEST_CODE, () -> {
            doStartTencentOcrIdCard();
        });
    }

    /**
     * Same request pattern as the face flow: the dialog is rebuilt and shown, then the signature
     * endpoint is posted to with no query parameters.
     */
    public void doStartTencentOcrIdCard() {
        initProgress();
        showLoading();
        Log.d(TAG, "[ocr] doStartTencentOcrIdCard url: " + BuildConfig.OCR_SIGN_URL);
        myOkHttp.post(BuildConfig.OCR_SIGN_URL)
            .execute(new WeReq.Callback<CAABaseResponse<OcrInputDataDTO>>() {
                @Override
                public void onStart(WeReq weReq) {
                }

                @Override
                public void onSuccess(WeReq weReq, CAABaseResponse<OcrInputDataDTO> responseData) {
                    Log.d(TAG, "[ocr] doStartTencentOcrIdCard onSuccess response: " + responseData);
                    // Code 0 hands the server's signing data to the SDK. Any other code reports
                    // the server's code and message with null data.
                    if (responseData.getCode() == 0) {
                        openTencentOcrIdCardService(responseData.getData());
                    } else {
                        hideLoading();
                        ocrIdCardCallBack(String.valueOf(responseData.getCode()), responseData.getMsg(), null);
                    }
                }

                @Override
                public void onFailed(WeReq weReq, WeReq.ErrType errType, int httpCode, String message, IOException e) {
                    // Transport or HTTP failure maps to the fixed H5_OCR_REQUEST_ERROR code with
                    // null data.
                    hideLoading();
                    Log.d(TAG, "[ocr] ocr 请求失败:code=" + httpCode + ",message=" + message);
                    ocrIdCardCallBack(Const.H5_OCR_REQUEST_ERROR, "获取OCR认证参数失败", null);
                }

                @Override
                public void onFinish() {
                }
            });
    }

    /**
     * Builds the OCR login input from the server's signed fields, in constructor order. The scan
     * duration is 30 × 1000 = 30000 under "scan_time", and the continuous type mode is chosen.
     */
    public void openTencentOcrIdCardService(OcrInputDataDTO ocrInputDataDTO) {
        WLogger.d(TAG,"[ocr] ocrInputDataDTO=" + ocrInputDataDTO);
        Bundle inputData = new Bundle();
        WbCloudOcrSDK.InputData sdkInputData = new WbCloudOcrSDK.InputData(
            ocrInputDataDTO.getOrderNo() ,
            ocrInputDataDTO.getAppId(),
            ocrInputDataDTO.getOpenApiAppVersion(),
            ocrInputDataDTO.getNonce(),
            ocrInputDataDTO.getUserId(),
                ocrInputDataDTO.getSign()
        );
        inputData.putSerializable("inputData", sdkInputData);
        //设置OCR识别扫描时长
        long scanTime = 30 * 1000;
        inputData.putLong("scan_time", scanTime);
        // WbCloudOcrConfig is a process-wide singleton, so these settings outlive this call and
        // apply to every later init until they are changed.
        WbCloudOcrConfig.getInstance().setRetCrop(true);
        WbCloudOcrConfig.getInstance().setSitType(0);
        //设置是否开启log
        WbCloudOcrConfig.getInstance().setEnableLog(true);
        //设置是否开启合规检测
        WbCloudOcrConfig.getInstance().setCheckWarnings(true);

        inputData.putString("ocr_flag", "1");
        //启动ocr识别界面调用的类型参数
        WbCloudOcrSDK.WBOCRTYPEMODE type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeContinus;

        Log.d(TAG, "[ocr] 开始拉起 OCR SDK");
        // Login is asynchronous. The scan screen may only be started from onLoginSuccess, and both
        // login outcomes hide the dialog.
        WbCloudOcrSDK.getInstance().init(MainActivity.this, type , inputData, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                Log.d(TAG,"[ocr] 登录成功,拉起SDk页面");
                hideLoading();
                WbCloudOcrSDK.getInstance().startActivityForOcr( MainActivity.this, new WbCloudOcrSDK.IDCardScanResultListener() {
                    @Override
                    public void onFinish(String resultCode,String resultMsg, final Parcelable parcelableResult) {
                        Log.d(TAG,"[ocr] SDK onFinish");
                        // A WebView must be driven from the thread that created it, so the result
                        // is posted to the UI thread before any JavaScript is evaluated.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "[ocr] parcelableResult " + parcelableResult);
                                // Only the parcelable decides the outcome. The SDK's resultCode
                                // and resultMsg are logged but never sent to the page.
                                if (parcelableResult == null) {
                                    ocrIdCardCallBack(Const.H5_OCR_RESULT_NULL, "识别结果为空", null);
                                    Log.d(TAG,"识别结果为空，code=" + resultCode + " msg=" + resultMsg);
                                } else {
                                    // Converts the SDK's parcelable into OcrIdCardVO, which Gson
                                    // then serializes as the data field of the callback.
                                    OcrIdCardVO ocrResultParcelable = new OcrIdCardVO().parcelableConver(parcelableResult);
                                    ocrIdCardCallBack(Const.H5_SUCCESS_CODE, "识别成功", ocrResultParcelable);
                                    Log.d(TAG,"有识别结果，code=" + resultCode + " msg=" + resultMsg);
                                }
                            }
                        });

                    }
                });
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                Log.d(TAG, "[ocr] SDK onLoginFailed, errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                hideLoading();
                // Exactly the error code string "-20000" maps to H5_OCR_LOGIN_PARAMETER_ERROR;
                // every other login failure maps to H5_OCR_LOGIN_ERROR.
                if (errorCode.equals("-20000")) {
                    ocrIdCardCallBack(Const.H5_OCR_LOGIN_PARAMETER_ERROR, "参数有误，登录OCR失败", null);
                } else {
                    ocrIdCardCallBack(Const.H5_OCR_LOGIN_ERROR, "登录OCR失败", null);
                }
            }
        });
    }

    /**
     * Encodes twice. The result object becomes JSON text, and that text is encoded again as a
     * quoted, escaped JSON string literal. The page's global faceVerifyCallBack therefore receives
     * a string it must parse itself, not an object. The evaluation result is discarded.
     */
    private void faceVerifyCallBack(String code, String message) {
        String caaResponseJson = new Gson().toJson(new H5CallBackResult(code, message));
        // 回调给js
        mWebView.evaluateJavascript("faceVerifyCallBack(" + new Gson().toJson(caaResponseJson) + ")", null);
    }
    /**
     * Same double encoding as faceVerifyCallBack, plus a data payload, which is null on every
     * failure path.
     */
    private void ocrIdCardCallBack(String code, String message, Object data) {
        String caaResponseJson = new Gson().toJson(new H5CallBackResult(code, message, data));
        // 回调给js
        mWebView.evaluateJavascript("ocrIdCardCallBack(" + new Gson().toJson(caaResponseJson) + ")", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Dispatches on the code each flow used when asking for the permission. Only the first
        // grant result is checked. On denial nothing runs, so the page receives no callback.
        switch (requestCode) {
            case Const.PERMISSIONS_TAKE_PHOTO_RESULT_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 可以执行相机相关操作
                    mCaaWebChromeClient.startTakePhoto();
                }
                break;

            case Const.PERMISSIONS_RECORD_VIDEO_RESULT_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 可以执行相机相关操作
                    mCaaWebChromeClient.startRecordVideo();
                }
                break;

            // Resumes with the stored fields, because the original arguments are gone by the time
            // the user answers the prompt.
            case Const.PERMISSIONS_FACE_CAMARE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 可以执行相机相关操作
                    doStartTencentFaceVerify(this.mRealName, this.mIdCardNo);
                }
                break;
            case Const.PERMISSIONS_OCR_CAMARE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 可以执行相机相关操作
                    doStartTencentOcrIdCard();
                }
                break;
        }
    }

    private void initProgress() {
        // Dismissing the old dialog first means a repeated flow never leaves an orphaned dialog on
        // screen.
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        progressDlg = new ProgressDialog(this);
        progressDlg.setMessage("加载中...");
        progressDlg.setIndeterminate(true);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setCancelable(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // This later call overrides the earlier setCancelable(true), so the back key cannot
        // dismiss the dialog; only hideLoading can.
        progressDlg.setCancelable(false);
    }

    /**
     * Does nothing until initProgress has created a dialog. Both flows call it on every failure
     * branch and after a successful SDK login.
     */
    public void hideLoading() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    /**
     * Does nothing until initProgress has run, so callers must build the dialog first, as both
     * doStart methods do.
     */
    public void showLoading() {
        if (progressDlg != null) {
            progressDlg.show();
        }
    }
}
