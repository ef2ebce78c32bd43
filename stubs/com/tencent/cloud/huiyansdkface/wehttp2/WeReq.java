/*
 * Small working replacement for the face SDK's HTTP request (see WeOkHttp): POSTs through OkHttp,
 * parses the JSON answer with Gson into the callback's type argument, and calls the callback on
 * the main thread: onStart, then onSuccess or onFailed, then onFinish.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WeReq {

    public enum ErrType {
        NETWORK, HTTP, LOCAL
    }

    public interface Callback<T> {
        void onStart(WeReq weReq);

        void onSuccess(WeReq weReq, T t);

        void onFailed(WeReq weReq, ErrType errType, int httpCode, String message, IOException e);

        void onFinish();
    }

    private final OkHttpClient client;
    private final String url;

    WeReq(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public <T> void execute(Callback<T> callback) {
        Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(this);
        Request request = new Request.Builder().url(url).post(RequestBody.create(new byte[0], null)).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(() -> callback.onFailed(WeReq.this, ErrType.NETWORK, 0, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        finish(() -> callback.onFailed(WeReq.this, ErrType.HTTP, r.code(), r.message(), null));
                        return;
                    }
                    T data = new Gson().fromJson(r.body().string(), type);
                    if (data == null) {
                        throw new JsonParseException("empty body");
                    }
                    finish(() -> callback.onSuccess(WeReq.this, data));
                } catch (IOException e) {
                    finish(() -> callback.onFailed(WeReq.this, ErrType.NETWORK, response.code(), e.getMessage(), e));
                } catch (JsonParseException e) {
                    finish(() -> callback.onFailed(WeReq.this, ErrType.LOCAL, response.code(), e.getMessage(), null));
                }
            }

            private void finish(Runnable result) {
                main.post(() -> {
                    result.run();
                    callback.onFinish();
                });
            }
        });
    }
}
