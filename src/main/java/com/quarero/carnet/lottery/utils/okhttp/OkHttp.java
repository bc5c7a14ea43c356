/*
 * Sends form POST, query-string GET and JSON POST requests on one shared OkHttpClient, each queued
 * asynchronously. The three builders differ only in how they make the request. enqueue maps every
 * outcome to a success or a coded failure, and deliver hands it to the OkCallback on the main
 * thread.
 */
package com.quarero.carnet.lottery.utils.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttp {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves all calls, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 表单POST
     */
    public static void post(Context context, String url, Map<String, String> params, OkCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one form field, and an empty map sends an empty form body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        enqueue(new Request.Builder().url(url).post(body.build()), callback);
    }

    /**
     * GET，参数放在查询串中
     */
    public static void get(Context context, String url, Map<String, String> params, OkCallback callback) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse. Added parameters
        // are encoded and placed after any that the URL already has.
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
        }
        enqueue(new Request.Builder().url(httpUrl.build()), callback);
    }

    /**
     * JSON POST，headers可为null
     */
    public static void doPost(Context context, String url, String json, Map<String, String> headers,
                              OkCallback callback) {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value under the same name.
                request.header(entry.getKey(), entry.getValue());
            }
        }
        enqueue(request, callback);
    }

    private static void enqueue(Request.Builder request, final OkCallback callback) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call that never gets a response, such as no connection or a timeout, reports
                // code "-1". A null exception message becomes the text "null".
                deliver(callback, false, "-1", String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read in full before the status is checked, and a failed status
                    // passes on only the reason phrase. For example, a 404 gives onFailure("404",
                    // message).
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        deliver(callback, true, null, body);
                    } else {
                        deliver(callback, false, String.valueOf(response.code()), response.message());
                    }
                } catch (IOException e) {
                    deliver(callback, false, "-1", String.valueOf(e.getMessage()));
                } finally {
                    // Closing in finally releases the connection whichever path ran.
                    response.close();
                }
            }
        });
    }

    private static void deliver(final OkCallback callback, final boolean success, final String code,
                                final String text) {
        // OkHttp calls back on its own threads, so posting to the main looper lets callbacks touch
        // views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onResponse(text);
                } else {
                    callback.onFailure(code, text);
                }
            }
        });
    }
}
