/*
 * Adapts one user listener to the HTTP layer's callbacks. Each instance holds either a result
 * listener or a progress listener, with the other left null, and turns each callback into a
 * TACStorageTaskSnapshot of the owning task. TACStorageTask's remove methods find an instance
 * again through the getters, by the identity of the wrapped listener.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpResult;

class TACStorageTaskResultForwarder<T> implements QCloudResultListener<HttpResult<T>>, QCloudProgressListener {
    private final TACStorageTask storageTask;

    private final StorageResultListener<TACStorageTaskSnapshot> resultListener;
    private final StorageProgressListener<TACStorageTaskSnapshot> progressListener;

    TACStorageTaskResultForwarder(TACStorageTask storageTask, StorageResultListener<TACStorageTaskSnapshot> listener) {
        this.storageTask = storageTask;
        this.resultListener = listener;
        this.progressListener = null;
    }

    TACStorageTaskResultForwarder(TACStorageTask storageTask, StorageProgressListener<TACStorageTaskSnapshot> listener) {
        this.storageTask = storageTask;
        this.resultListener = null;
        this.progressListener = listener;
    }

    StorageResultListener<TACStorageTaskSnapshot> getResultListener() {
        return resultListener;
    }

    StorageProgressListener<TACStorageTaskSnapshot> getProgressListener() {
        return progressListener;
    }

    @Override
    public void onSuccess(HttpResult<T> result) {
        if (resultListener != null) {
            // A completed HTTP exchange can still be unsuccessful. In that case this reports a
            // failure snapshot with no exception attached, and TACStorageTaskSnapshot.getError
            // then derives the error from the task's result.
            if (result.isSuccessful()) {
                resultListener.onSuccess(new TACStorageTaskSnapshot(storageTask));
            } else {
                resultListener.onFailure(new TACStorageTaskSnapshot(storageTask));
            }
        }
    }

    @Override
    public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
        if (resultListener != null) {
            // When both exceptions are set, the client exception is the one reported.
            resultListener.onFailure(new TACStorageTaskSnapshot(storageTask,
                    clientException != null ? clientException : serviceException));
        }
    }

    @Override
    public void onProgress(long complete, long target) {
        if (progressListener != null) {
            TACStorageTaskSnapshot snapshot = new TACStorageTaskSnapshot(storageTask, complete, target);
            // Multipart uploads add their upload id, so a caller can read it from each progress
            // snapshot.
            if (storageTask instanceof TACStorageMultiPartUploadTask) {
                snapshot.setUploadId(((TACStorageMultiPartUploadTask) storageTask).getUploadId());
            }
            progressListener.onProgress(snapshot);
        }
    }
}
