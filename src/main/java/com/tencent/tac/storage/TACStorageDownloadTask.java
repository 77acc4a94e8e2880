/*
 * Saves the referenced object to a local file. The constructor builds a GET request for the
 * reference's path, with the body written to fileUri's path, and enqueue schedules that request.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import com.tencent.qcloud.core.http.QCloudHttpRequest;

import java.io.File;

public class TACStorageDownloadTask extends TACStorageTask<Void> {

    private final QCloudHttpRequest<Void> getObjectRequest;

    TACStorageDownloadTask(TACStorageService service, TACStorageReference reference, Uri fileUri) {
        super(service, reference);
        this.getObjectRequest = newRequest()
                .method("GET")
                .path(reference.getPath())
                .downloadTo(new File(fileUri.getPath()))
                .build();
    }

    @Override
    void enqueue() {
        super.scheduleRequest(getObjectRequest);
    }
}
