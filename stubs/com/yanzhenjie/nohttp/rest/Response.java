/*
 * Stand-in for NoHttp's Response (see com.yanzhenjie.nohttp.NoHttp): the app reads nothing from it.
 */
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
}
