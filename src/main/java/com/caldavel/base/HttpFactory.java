/*
 * Posts a JSON body through one shared OkHttp client and reports the outcome through
 * ResultCallback on the main thread. Network failures, non-2xx statuses and body-read errors all
 * end in onError; only a 2xx response with a readable body reaches onResponse.
 */
package com.caldavel.base;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 异步 HTTP 请求（OkHttp）；结果回调在主线程执行
 */
public class HttpFactory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public interface ResultCallback<T> {
        void onResponse(T response);

        void onError(Request request, Exception e);
    }

    /**
     * 以 JSON 为请求体 POST 到 url；HTTP 状态非 2xx 时按失败回调
     */
    public static void postDataAsync(String url, String json, final ResultCallback<String> callback) {
        // Created per call; it moves callbacks from OkHttp's worker thread onto the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Request request;
        // An invalid URL is reported at once on the calling thread, with a null request, instead
        // of through the main handler.
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        } catch (IllegalArgumentException e) {
            // 地址无效
            callback.onError(null, e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Reuses onFailure, so a status such as 404 reaches onError as an
                        // IOException with the message "HTTP 404".
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    // Read here on the worker thread, because the body can no longer be read after
                    // the close in finally.
                    final String body = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    // Runs on every path, including the early non-2xx return, to release the
                    // connection.
                    response.close();
                }
            }
        });
    }
}
