// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.common;

// onSuccess gets every answer, an error status too.
public interface QCloudResultListener<T> {

    void onSuccess(T result);

    void onFailure(QCloudClientException clientException, QCloudServiceException serviceException);
}
