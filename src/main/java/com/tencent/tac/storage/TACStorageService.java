/*
 * Entry point of the storage module, with one instance per bucket. Each instance holds that
 * bucket's region, the credential provider taken from the storage options, and an HTTP client.
 * References made here carry the instance, and tasks call schedule or resolveRequest so the client
 * signs and runs their requests with the stored credentials.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.net.Uri;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.HashMap;
import java.util.Map;

public class TACStorageService extends TACBaseService {

    private String bucket;
    private String region;

    private QCloudHttpClient client;
    private QCloudCredentialProvider credentialProvider;

    /**
     * Cache of instances keyed by the full bucket name only; access is guarded by synchronizing on
     * the map itself.
     */
    private static final Map<String, TACStorageService> instanceMap = new HashMap<>();

    public static TACStorageService getInstance() {
        // Uses the first configured bucket and its region. If no bucket is configured, both are
        // null and the checks below throw "bucket is null".
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        String bucket = options.getDefaultBucket();
        String region = options.getRegion(bucket);
        return getInstance(bucket, region, options, TACApplication.options());
    }

    public static TACStorageService getInstance(String bucket, String region) {
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        return getInstance(bucket, region, options, TACApplication.options());
    }

    public TACStorageReference rootReference() {
        return new TACStorageReference(Uri.parse("/"), this);
    }

    public TACStorageReference referenceWithPath(String path) {
        return new TACStorageReference(Uri.parse(path), this);
    }

    /**
     * The checks run in the order bucket, bucket format, region, each throwing
     * IllegalArgumentException before the cache is touched. Because the region is not part of the
     * key, a later call with a known bucket returns the instance built with the first region.
     */
    static TACStorageService getInstance(String bucket, String region,
            TACStorageOptions options, TACApplicationOptions applicationOptions) {
        if (bucket == null) {
            throw new IllegalArgumentException("bucket is null");
        }

        String[] nameAndAppId = options.getBucketNameAndAppId(bucket);
        if (nameAndAppId == null) {
            throw new IllegalArgumentException("bucket is not legal : " + bucket);
        }

        if (region == null) {
            throw new IllegalArgumentException("region is null");
        }

        TACStorageService instance;
        synchronized (instanceMap) {
            instance = instanceMap.get(bucket);
            if (instance == null) {
                instance = new TACStorageService(bucket, region, options, applicationOptions);
            }
            instanceMap.put(bucket, instance);
        }
        return instance;
    }

    String getBucket() {
        return bucket;
    }

    String getRegion() {
        return region;
    }

    Context getAppContext() {
        return TACApplication.getAppContext();
    }

    <T> HttpTask<T> schedule(QCloudHttpRequest<T> request) {
        // Resolving attaches the credential provider so the request can be signed; schedule then
        // starts the resulting task.
        return client.resolveRequest(request, credentialProvider).schedule();
    }

    <T> HttpTask<T> resolveRequest(QCloudHttpRequest<T> request) {
        // Same as schedule, but returns the task without starting it, leaving that to the caller.
        return client.resolveRequest(request, credentialProvider);
    }

    private TACStorageService(String bucket, String region,
            TACStorageOptions options, TACApplicationOptions applicationOptions) {
        this.bucket = bucket;
        this.region = region;
        this.credentialProvider = options.getCredentialProvider();
        this.client = QCloudHttpClient.getDefault();
        // Requests built by TACStorageTask target <bucket>.cos.<region>.myqcloud.com, which this
        // wildcard host covers.
        this.client.addVerifiedHost("*.myqcloud.com");
        this.client.setDebuggable(applicationOptions.isEnableLogging());
    }
}
