/*
 * Removes the referenced object. The constructor builds a DELETE request for the reference's path,
 * and enqueue hands that request to the base task's scheduleRequest.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.http.QCloudHttpRequest;

public class TACStorageDeleteTask extends TACStorageTask<Void> {

    private final QCloudHttpRequest<Void> deleteObjectRequest;

    TACStorageDeleteTask(TACStorageService service, TACStorageReference reference) {
        super(service, reference);
        this.deleteObjectRequest = newRequest()
                .method("DELETE")
                .path(reference.getPath())
                .build();
    }

    @Override
    void enqueue() {
        super.scheduleRequest(deleteObjectRequest);
    }
}
