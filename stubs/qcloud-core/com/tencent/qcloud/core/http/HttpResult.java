// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.common.QCloudServiceException;

import java.util.function.Function;

public class HttpResult<T> {

    private final int code;
    private final T content;
    private final Function<String, String> headers;

    HttpResult(int code, T content, Function<String, String> headers) {
        this.code = code;
        this.content = content;
        this.headers = headers;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T content() {
        return content;
    }

    public String header(String name) {
        return headers.apply(name);
    }

    public QCloudServiceException asException() {
        return new QCloudServiceException("HTTP " + code);
    }
}
