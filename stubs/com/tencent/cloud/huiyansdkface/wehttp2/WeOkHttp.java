/*
 * Small working replacement for the face SDK's HTTP client: hands each request on to OkHttp
 * (see WeReq).
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import okhttp3.OkHttpClient;

public class WeOkHttp {

    private final OkHttpClient client = new OkHttpClient();

    public WeReq post(String url) {
        return new WeReq(client, url);
    }
}
