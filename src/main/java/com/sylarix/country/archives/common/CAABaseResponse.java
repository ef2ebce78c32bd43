package com.sylarix.country.archives.common;

/**
 * The server's JSON answer: code 0 on success, else msg tells why.
 */
public class CAABaseResponse<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
