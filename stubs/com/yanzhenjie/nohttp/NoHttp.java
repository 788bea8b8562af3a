/*
 * Stand-in for NoHttp (com.yanzhenjie.nohttp), which no registry serves: a small working replacement
 * with only the members the app calls. It sends real HTTP requests and answers on the main thread.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;
import android.os.Handler;

import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {

    private static Handler mainHandler;

    public static void initialize(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(mainHandler);
    }
}
