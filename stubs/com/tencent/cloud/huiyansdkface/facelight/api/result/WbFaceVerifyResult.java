/*
 * Stand-in for the face SDK's result (see WbCloudFaceVerifySdk): a passed verification of the order
 * that logged in. No camera is read and no key made, so sign, rates and image are absent.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final String orderNo;

    public WbFaceVerifyResult(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isSuccess() {
        return true;
    }

    public String getSign() {
        return null;
    }

    public String getLiveRate() {
        return null;
    }

    public String getSimilarity() {
        return null;
    }

    public String getUserImageString() {
        return null;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public WbFaceError getError() {
        return null;
    }
}
