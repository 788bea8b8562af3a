/*
 * Stand-in for NoHttp's SimpleResponseListener (see com.yanzhenjie.nohttp.NoHttp): called on the main
 * thread, onSucceed when the server answered 2xx, onFailed otherwise.
 */
package com.yanzhenjie.nohttp.rest;

public abstract class SimpleResponseListener<T> {

    public void onSucceed(int what, Response<T> response) {
    }

    public void onFailed(int what, Response<T> response) {
    }
}
