/*
 * Holds one ID-card scan's signed parameters, read-only: with no setters or constructor arguments,
 * the fields are set only by reflection, and any value left unset stays null through its getter.
 */
package com.sylarix.country.archives.bean;

/**
 * Signed OCR SDK parameters that the server returns for one scan.
 */
public class OcrInputDataDTO {

    private String orderNo;
    private String appId;
    /**
     * The SDK version sits here under openApiAppVersion, where the face parameters call it
     * version.
     */
    private String openApiAppVersion;
    private String nonce;
    private String userId;
    private String sign;

    public String getOrderNo() {
        return orderNo;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenApiAppVersion() {
        return openApiAppVersion;
    }

    public String getNonce() {
        return nonce;
    }

    public String getUserId() {
        return userId;
    }

    public String getSign() {
        return sign;
    }
}
