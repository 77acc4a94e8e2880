/*
 * Base of every storage operation. Subclasses build a signed HTTPS request with newRequest, then
 * in enqueue pass it to scheduleRequest or resolveRequest, which stores the resulting HttpTask.
 * All listener, cancel and getHttpTask calls act on that stored task, so they work only after
 * enqueue has run. User listeners are wrapped in TACStorageTaskResultForwarder objects, which turn
 * HTTP callbacks into TACStorageTaskSnapshot values for this task.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.util.List;

public abstract class TACStorageTask<T> {

    static final String X_WWW_FORM_URLENCODE = "application/x-www-form-urlencoded";

    private final TACStorageService service;
    private final TACStorageReference reference;
    private final TACStorageMetadata metadata;

    /**
     * Null until scheduleRequest or resolveRequest assigns it.
     */
    private HttpTask<T> httpTask;

    protected TACStorageTask(TACStorageService service, TACStorageReference reference) {
        this.reference = reference;
        this.service = service;
        // Default empty metadata; subclasses such as the upload task return their own through
        // getMetadata.
        this.metadata = new TACStorageMetadata.Builder().build();
    }

    public TACStorageReference getReference() {
        return reference;
    }

    public TACStorageService getService() {
        return service;
    }

    public TACStorageMetadata getMetadata() {
        return metadata;
    }

    public void cancel() {
        httpTask.cancel();
    }

    public TACStorageTask<T> addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        httpTask.addResultListener(new TACStorageTaskResultForwarder<>(this, listener));
        return this;
    }

    public TACStorageTask<T> removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        // Treats every result listener on the HTTP task as a forwarder, since addResultListener is
        // what adds them. The wrapper is matched by the identity of the user listener, and only
        // the first match is removed.
        List<QCloudResultListener<HttpResult<T>>> resultListeners = httpTask.getAllResultListeners();
        for (QCloudResultListener<HttpResult<T>> resultListener : resultListeners) {
            TACStorageTaskResultForwarder forwarder = (TACStorageTaskResultForwarder) resultListener;
            if (forwarder.getResultListener() == listener) {
                httpTask.removeResultListener(resultListener);
                break;
            }
        }
        return this;
    }

    public void removeAllListeners() {
        httpTask.removeAllListeners();
    }

    public TACStorageTask<T> addProgressListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        httpTask.addProgressListener(new TACStorageTaskResultForwarder<>(this, listener));
        return this;
    }

    public TACStorageTask<T> removeProgressListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        List<QCloudProgressListener> progressListeners = httpTask.getAllProgressListeners();
        for (QCloudProgressListener progressListener : progressListeners) {
            // Same lookup as removeResultListener, matched on the wrapped progress listener.
            TACStorageTaskResultForwarder forwarder = (TACStorageTaskResultForwarder) progressListener;
            if (forwarder.getProgressListener() == listener) {
                httpTask.removeProgressListener(progressListener);
                break;
            }
        }
        return this;
    }

    abstract void enqueue();

    void scheduleRequest(QCloudHttpRequest<T> httpRequest) {
        // Callbacks are moved to the UI thread executor, so user listeners run on the UI thread.
        httpTask = getService().schedule(httpRequest);
        httpTask.observeOn(TaskExecutors.UI_THREAD_EXECUTOR);
    }

    void resolveRequest(QCloudHttpRequest<T> httpRequest) {
        // Unlike scheduleRequest, this neither starts the task nor moves its callbacks to the UI
        // thread.
        httpTask = getService().resolveRequest(httpRequest);
    }

    HttpTask<T> getHttpTask() {
        return httpTask;
    }

    QCloudHttpRequest.Builder<T> newRequest() {
        String host = getHost();
        // Every request is HTTPS and uncached, tagged, and signed with the CosXmlSigner. It also
        // sends an explicit Host header equal to the virtual host.
        return new QCloudHttpRequest.Builder()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-0.8.2")
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600L));
    }

    <TType> QCloudHttpRequest.Builder<TType> newRequest(Class<TType> type) {
        // Same builder as newRequest(); the type argument only fixes the builder's result type.
        String host = getHost();
        return new QCloudHttpRequest.Builder()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-0.8.2")
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600L));
    }

    /**
     * Builds the virtual-host form, e.g. bucket "photos-1250000000" in region "ap-guangzhou" gives
     * "photos-1250000000.cos.ap-guangzhou.myqcloud.com".
     */
    private String getHost() {
        String bucket = service.getBucket();
        String region = service.getRegion();
        return bucket + ".cos." + region + ".myqcloud.com";
    }
}
