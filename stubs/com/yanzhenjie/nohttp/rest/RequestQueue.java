/*
 * Stand-in for NoHttp's RequestQueue (see com.yanzhenjie.nohttp.NoHttp): start() starts its worker
 * thread and stop() ends it, add() sends the request there with HttpURLConnection and hands the
 * outcome to the main thread.
 */
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final Handler mainHandler;
    private ExecutorService worker;

    public RequestQueue(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void start() {
        worker = Executors.newSingleThreadExecutor();
    }

    public void stop() {
        worker.shutdown();
    }

    public void add(int what, StringRequest request, SimpleResponseListener<String> listener) {
        worker.execute(() -> {
            boolean succeeded = send(request);
            Response<String> response = new Response<>();
            mainHandler.post(() -> {
                if (succeeded) listener.onSucceed(what, response);
                else listener.onFailed(what, response);
            });
        });
    }

    /** True when the server answered 2xx; false for another status or no connection. */
    private static boolean send(StringRequest request) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setRequestMethod(request.method.name());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.body().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
