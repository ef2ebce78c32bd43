/*
 * Integer codes for startActivityForResult and runtime permission requests, plus string status
 * codes for the H5 page: face verification failures use the 100s, OCR failures the 200s, and "0"
 * means success.
 */
package com.sylarix.country.archives.common;

public class Const {

    /**
     * REQUEST
     */
    public static final int TAKE_PHOTO_RESULT_CODE = 1000;
    public static final int RECORD_VIDEO_RESULT_CODE = 1001;
    public static final int FILE_CHOOSER_RESULT_CODE = 1002;
    /**
     * Permission codes start at 2000, so they never clash with the 1000-range activity result
     * codes when both reach the same activity.
     */
    public static final int PERMISSIONS_TAKE_PHOTO_RESULT_CODE = 2000;
    public static final int PERMISSIONS_RECORD_VIDEO_RESULT_CODE = 2001;
    public static final int PERMISSIONS_FACE_CAMARE_REQUEST_CODE = 2002;
    public static final int PERMISSIONS_OCR_CAMARE_REQUEST_CODE = 2003;


    /**
     * H5 error
     */

    // faceid 请求失败
    public static final String H5_FACEID_REQUEST_ERROR = "100";
    // 登录校验失败
    public static final String H5_FACE_VERIFY_LOGIN_FAILED = "101";
    // 人脸核身的 response 为空
    public static final String H5_FACE_VERIFY_NULL = "102";
    // 人脸核身失败
    public static final String H5_FACE_VERIFY_ERROR_NULL = "103";

    // ocr 为空
    public static final String H5_OCR_RESULT_NULL = "200";
    // 登录验证失败，ocr 传入参数
    public static final String H5_OCR_LOGIN_PARAMETER_ERROR = "201";
    // 登录验证失败，ocr 登录
    public static final String H5_OCR_LOGIN_ERROR = "202";
    // ocr 请求异常
    public static final String H5_OCR_REQUEST_ERROR = "203";

    public static final String H5_SUCCESS_CODE = "0";

}
