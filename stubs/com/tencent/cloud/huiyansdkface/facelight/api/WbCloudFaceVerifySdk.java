/*
 * Stand-in for the face verification SDK, a sign-in service with a camera behind it. Login succeeds
 * when the Bundle's "inputData" holds every field the service needs; verification then reports a
 * result for the order that logged in. It reads no camera and makes no key; the licence passes
 * through unchecked.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    private InputData loggedIn;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        Serializable input = data.getSerializable("inputData");
        String missing = input instanceof InputData ? ((InputData) input).missing() : "inputData";
        if (missing != null) {
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "-1", "parameter error",
                    missing + " is empty"));
        } else {
            loggedIn = (InputData) input;
            listener.onLoginSuccess();
        }
    }

    /** Without a login there is no result. */
    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        listener.onFinish(loggedIn == null ? null : new WbFaceVerifyResult(loggedIn.orderNo));
    }

    public void release() {
        loggedIn = null;
    }

    public static class InputData implements Serializable {
        private static final String[] NAMES = {"faceId", "orderNo", "appId", "version", "nonce", "userId", "sign"};
        private final String[] values;
        private final String orderNo;
        private final FaceVerifyStatus.Mode mode;
        private final String license;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String license) {
            this.values = new String[]{faceId, orderNo, appId, version, nonce, userId, sign};
            this.orderNo = orderNo;
            this.mode = mode;
            this.license = license;
        }

        String missing() {
            for (int i = 0; i < NAMES.length; i++) {
                if (values[i] == null || values[i].isEmpty()) {
                    return NAMES[i];
                }
            }
            return mode == null ? "mode" : null;
        }
    }
}
