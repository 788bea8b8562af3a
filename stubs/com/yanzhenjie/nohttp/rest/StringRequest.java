/*
 * Stand-in for NoHttp's StringRequest (see com.yanzhenjie.nohttp.NoHttp): a URL, a method and form fields.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringRequest {

    final String url;
    final RequestMethod method;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public StringRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void add(String name, String value) {
        // A repeated name replaces its earlier value in this stub, whereas NoHttp's add keeps
        // every value given for a name.
        fields.put(name, value);
    }

    /** The fields form-encoded, as name=value pairs joined by '&'. */
    String body() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        return body.toString();
    }
}
