// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.common;

public interface QCloudProgressListener {

    void onProgress(long complete, long target);
}
