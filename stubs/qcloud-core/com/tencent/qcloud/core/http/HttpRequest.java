// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest<T> {

    String method = "GET";
    String scheme = "https";
    String host;
    String path = "/";
    String query;
    final Map<String, List<String>> headers = new LinkedHashMap<>();
    RequestBodySerializer body;
    File downloadFile;
    COSXmlSignSourceProvider signer;

    HttpRequest() { }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    public void setHeader(String name, String value) {
        headers.put(name, new ArrayList<>(List.of(value)));
    }

    URL url(String scheme) throws IOException {
        try {
            return new URI(scheme, host, path, query, null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
