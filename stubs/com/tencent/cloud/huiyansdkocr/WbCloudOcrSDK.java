/*
 * Stand-in for the ID-card OCR SDK, a sign-in service with a camera behind it. Login succeeds when
 * the Bundle's "inputData" holds every field the service needs, else it fails with "-20000";
 * scanning then reports a result for the order that logged in. It reads no camera and makes no key.
 */
package com.tencent.cloud.huiyansdkocr;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WbCloudOcrSDK {

    public enum WBOCRTYPEMODE {
        WBOCRSDKTypeContinus
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        void onLoginFailed(String errorCode, String errorMsg);
    }

    public interface IDCardScanResultListener {
        void onFinish(String resultCode, String resultMsg, Parcelable result);
    }

    private static final WbCloudOcrSDK INSTANCE = new WbCloudOcrSDK();

    private InputData loggedIn;

    public static WbCloudOcrSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context, WBOCRTYPEMODE type, Bundle data, OcrLoginListener listener) {
        Serializable input = data.getSerializable("inputData");
        String missing = input instanceof InputData ? ((InputData) input).missing() : "inputData";
        if (missing != null) {
            listener.onLoginFailed("-20000", "parameter error: " + missing + " is empty");
        } else {
            loggedIn = (InputData) input;
            listener.onLoginSuccess();
        }
    }

    /** Without a login there is no result. */
    public void startActivityForOcr(Context context, IDCardScanResultListener listener) {
        if (loggedIn == null) {
            listener.onFinish("-1", "not logged in", null);
        } else {
            listener.onFinish("0", "success", new IdCardResult(loggedIn.values[0]));
        }
    }

    public static class InputData implements Serializable {
        private static final String[] NAMES = {"orderNo", "appId", "openApiAppVersion", "nonce", "userId", "sign"};
        private final String[] values;

        public InputData(String orderNo, String appId, String openApiAppVersion, String nonce,
                         String userId, String sign) {
            this.values = new String[]{orderNo, appId, openApiAppVersion, nonce, userId, sign};
        }

        String missing() {
            for (int i = 0; i < NAMES.length; i++) {
                if (values[i] == null || values[i].isEmpty()) {
                    return NAMES[i];
                }
            }
            return null;
        }
    }

    /** The scan result: no camera is read, so it names only the order. */
    public static class IdCardResult implements Parcelable {
        private final String orderNo;

        IdCardResult(String orderNo) {
            this.orderNo = orderNo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(orderNo);
        }
    }
}
