package com.sylarix.country.archives.common;

/**
 * What a JS callback hands the page, as JSON.
 */
public class H5CallBackResult {

    private String code;
    private String message;
    private Object data;

    public H5CallBackResult(String code, String message) {
        this(code, message, null);
    }

    public H5CallBackResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }
}
