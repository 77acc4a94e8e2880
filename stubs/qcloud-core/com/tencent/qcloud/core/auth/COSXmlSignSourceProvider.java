// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.http.HttpRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class COSXmlSignSourceProvider {

    private final long duration;

    public COSXmlSignSourceProvider(long duration) {
        this.duration = duration;
    }

    // Valid for the duration in seconds.
    public void sign(HttpRequest<?> request, QCloudCredentials credentials) {
        long now = System.currentTimeMillis() / 1000;
        String keyTime = now + ";" + (now + duration);
        // No headers and no query parameters are signed here: both lists stay empty and the query
        // is left out of the string to sign. The COS SDK signer also signs the headers and
        // parameters it is set to cover.
        request.setHeader("Authorization", "q-sign-algorithm=sha1&q-ak=" + credentials.secretId
                + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime + "&q-header-list=&q-url-param-list="
                + "&q-signature=" + signature(credentials.secretKey, keyTime, request.method(), request.path()));
        if (credentials.sessionToken != null) {
            request.setHeader("x-cos-security-token", credentials.sessionToken);
        }
    }

    public static String signature(String secretKey, String keyTime, String method, String path) {
        String httpString = method.toLowerCase(Locale.ROOT) + "\n" + path + "\n\n\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + sha1Hex(null, httpString) + "\n";
        return sha1Hex(sha1Hex(secretKey, keyTime), stringToSign);
    }

    // HMAC-SHA1 with the key, or SHA1 without one.
    private static String sha1Hex(String key, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        try {
            if (key == null) {
                bytes = MessageDigest.getInstance("SHA-1").digest(bytes);
            } else {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                bytes = mac.doFinal(bytes);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return String.format("%040x", new BigInteger(1, bytes));
    }
}
