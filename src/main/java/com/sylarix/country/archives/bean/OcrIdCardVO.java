package com.sylarix.country.archives.bean;

import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The ID-card scan result as the page gets it in ocrIdCardCallBack's data.
 */
public class OcrIdCardVO {

    private String orderNo;
    private String name;
    private String sex;
    private String nation;
    private String birth;
    private String address;
    private String idcard;
    private String office;
    private String validDate;

    /**
     * Copies the fields of the OCR SDK's result that this VO names.
     */
    public OcrIdCardVO parcelableConver(Parcelable parcelableResult) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(parcelableResult), OcrIdCardVO.class);
    }
}
