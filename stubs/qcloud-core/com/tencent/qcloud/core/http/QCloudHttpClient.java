// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import android.util.Log;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * When the system property qcloud.http.proxy holds a host:port, every request goes as plain http
 * through it as an HTTP proxy.
 */
public class QCloudHttpClient {

    public static final String PROXY_PROPERTY = "qcloud.http.proxy";

    private static final QCloudHttpClient DEFAULT = new QCloudHttpClient();

    private final Set<String> verifiedHosts = new CopyOnWriteArraySet<>();
    private volatile boolean debuggable;

    public static QCloudHttpClient getDefault() {
        return DEFAULT;
    }

    /**
     * The https host-name check accepts this host, or each host under "*.domain".
     */
    public void addVerifiedHost(String host) {
        verifiedHosts.add(host);
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public <T> HttpTask<T> resolveRequest(HttpRequest<T> request, QCloudCredentialProvider credentialProvider) {
        return new HttpTask<>(this, request, credentialProvider);
    }

    void log(String message) {
        if (debuggable) {
            Log.d("QCloudHttp", message);
        }
    }

    HttpURLConnection open(HttpRequest<?> request) throws IOException {
        String proxy = System.getProperty(PROXY_PROPERTY);
        if (proxy != null) {
            int colon = proxy.lastIndexOf(':');
            return (HttpURLConnection) request.url("http").openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))));
        }
        HttpURLConnection connection = (HttpURLConnection) request.url(request.scheme).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> verifier.verify(host, session)
                    || verifiedHosts.stream().anyMatch(verified -> verified.equals(host)
                            || verified.startsWith("*.") && host.endsWith(verified.substring(1))));
        }
        return connection;
    }
}
