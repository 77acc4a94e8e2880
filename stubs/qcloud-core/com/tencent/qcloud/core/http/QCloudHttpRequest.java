// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

import java.io.File;
import java.util.ArrayList;

public class QCloudHttpRequest<T> extends HttpRequest<T> {

    /**
     * build() gives the request filled so far, the same one each time.
     */
    public static class Builder<T> {

        private final QCloudHttpRequest<T> request = new QCloudHttpRequest<>();

        public Builder<T> scheme(String scheme) {
            request.scheme = scheme;
            return this;
        }

        public Builder<T> host(String host) {
            request.host = host;
            return this;
        }

        public Builder<T> path(String path) {
            request.path = path.startsWith("/") ? path : "/" + path;
            return this;
        }

        public Builder<T> method(String method) {
            request.method = method;
            return this;
        }

        public Builder<T> query(String name, String value) {
            request.query = (request.query == null ? "" : request.query + "&") + name + (value == null ? "" : "=" + value);
            return this;
        }

        public Builder<T> addHeader(String name, String value) {
            request.headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder<T> userAgent(String userAgent) {
            return addHeader("User-Agent", userAgent);
        }

        /**
         * This stub drops the tag, unlike the library's builder, which keeps it on the request.
         */
        public Builder<T> tag(Object tag) {
            return this;
        }

        public Builder<T> setUseCache(boolean useCache) {
            return this;
        }

        public Builder<T> body(RequestBodySerializer body) {
            request.body = body;
            return this;
        }

        public Builder<T> downloadTo(File file) {
            request.downloadFile = file;
            return this;
        }

        /**
         * This stub ignores signerType, while the library uses it to choose the signer.
         */
        public Builder<T> signer(String signerType, COSXmlSignSourceProvider signSourceProvider) {
            request.signer = signSourceProvider;
            return this;
        }

        public QCloudHttpRequest<T> build() {
            return request;
        }
    }
}
