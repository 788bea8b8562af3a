/*
 * Stand-in for NoHttp's RequestMethod (see NoHttp): the methods the app uses.
 */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    POST
}
