// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's sign server for temporary keys, and reuses them until they expire.
 */
public class SessionCredentialProvider implements QCloudCredentialProvider {

    private final HttpRequest<String> signRequest;
    private QCloudCredentials credentials;
    private long expiredTime;

    public SessionCredentialProvider(HttpRequest<String> signRequest) {
        this.signRequest = signRequest;
    }

    @Override
    public synchronized QCloudCredentials getCredentials() throws QCloudClientException {
        if (credentials == null || System.currentTimeMillis() / 1000 >= expiredTime) {
            HttpResult<String> result = QCloudHttpClient.getDefault().resolveRequest(signRequest, null).executeNow();
            try {
                // {"credentials":{"tmpSecretId","tmpSecretKey","sessionToken"},"expiredTime":seconds}
                JSONObject answer = new JSONObject(result.content());
                JSONObject keys = answer.getJSONObject("credentials");
                credentials = new QCloudCredentials(keys.getString("tmpSecretId"),
                        keys.getString("tmpSecretKey"), keys.optString("sessionToken", null));
                expiredTime = answer.getLong("expiredTime");
            } catch (JSONException e) {
                throw new QCloudClientException(e);
            }
        }
        return credentials;
    }
}
