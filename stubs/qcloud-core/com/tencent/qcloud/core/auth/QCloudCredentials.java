// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.auth;

public class QCloudCredentials {

    public final String secretId;
    public final String secretKey;
    public final String sessionToken;

    public QCloudCredentials(String secretId, String secretKey, String sessionToken) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }
}
