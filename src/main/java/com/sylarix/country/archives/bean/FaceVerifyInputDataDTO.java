/*
 * Holds one face verification's signed parameters, read-only: with no setters and no constructor
 * arguments, the private fields can only be set from outside by reflection, such as a JSON mapper
 * matching the field names.
 */
package com.sylarix.country.archives.bean;

/**
 * Signed face SDK parameters that the server returns for one verification.
 */
public class FaceVerifyInputDataDTO {

    /**
     * faceId and license have no counterpart in OcrInputDataDTO, which calls its version field
     * openApiAppVersion.
     */
    private String faceId;
    private String orderNo;
    private String appId;
    private String version;
    private String nonce;
    private String userId;
    private String sign;
    private String license;

    public String getFaceId() {
        return faceId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersion() {
        return version;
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

    public String getLicense() {
        return license;
    }
}
