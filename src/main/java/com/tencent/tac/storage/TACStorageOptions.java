/*
 * Holds the storage settings read from a JSON config: a list of (bucket, region) pairs, filled
 * with at most one pair from the "bucket" and "region" keys, and a credential provider that the
 * app sets afterwards. TACStorageService reads the first bucket as its default, looks up that
 * bucket's region, and splits the bucket into a name and a numeric app id to check it.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.SessionCredentialProvider;
import com.tencent.qcloud.core.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TACStorageOptions {

    private QCloudCredentialProvider credentialProvider;
    private List<Pair<String, String>> buckets;

    TACStorageOptions(Context context, JSONObject config) {
        String bucket = config.optString("bucket", null);
        buckets = new ArrayList<>(1);
        if (bucket != null) {
            buckets.add(new Pair<>(bucket, config.optString("region", null)));
        }
    }

    /**
     * Splits on the last dash and accepts the bucket only when something comes before the dash and
     * the tail is all digits. For example, "photos-1250000000" gives {"photos", "1250000000"},
     * while "photos" or "photos-abc" gives null.
     */
    String[] getBucketNameAndAppId(String bucket) {
        if (!TextUtils.isEmpty(bucket)) {
            int dash = bucket.lastIndexOf('-');
            if (dash > 0) {
                String appId = bucket.substring(dash + 1);
                if (TextUtils.isDigitsOnly(appId)) {
                    return new String[]{bucket.substring(0, dash), appId};
                }
            }
        }
        return null;
    }

    public String getDefaultBucket() {
        return buckets != null && buckets.size() > 0
                ? buckets.get(0).first : null;
    }

    public void setCredentialProvider(HttpRequest<String> signProvider) {
        this.credentialProvider = new SessionCredentialProvider(signProvider);
    }

    public void setCredentialProvider(QCloudCredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    QCloudCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    /**
     * Matches by exact name, so a null name matches nothing and yields null.
     */
    String getRegion(String bucketName) {
        for (Pair<String, String> bucket : buckets) {
            if (bucket.first.equals(bucketName)) {
                return bucket.second;
            }
        }
        return null;
    }
}
