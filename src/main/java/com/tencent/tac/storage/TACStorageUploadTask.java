/*
 * Uploads a whole object in one PUT to the reference's path, with the body taken from a byte
 * array, a file or a stream. The constructors prepare the request builder but neither build nor
 * send it. enqueue first adds headers from the metadata and then schedules the request, so the
 * metadata is applied when the request is sent. The listener overrides only narrow the return type
 * for chaining.
 */
package com.tencent.tac.storage;

import android.content.Context;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class TACStorageUploadTask extends TACStorageTask<Void> {

    static final String TEXT_PLAIN = "text/plain";

    /**
     * Shadows the base class's default metadata; getMetadata is overridden so that snapshots see
     * this one.
     */
    private final TACStorageMetadata metadata;

    private QCloudHttpRequest.Builder<Void> putObjectRequest;

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
            TACStorageMetadata metadata, byte[] data) {
        this(service, reference, metadata);
        // Every body variant is sent as text/plain, both in the Content-Type header and in the
        // serializer.
        this.putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.bytes(TEXT_PLAIN, data));
    }

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
            TACStorageMetadata metadata, File uploadFile) {
        this(service, reference, metadata);
        this.putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.file(TEXT_PLAIN, uploadFile));
    }

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
            TACStorageMetadata metadata, Context context, InputStream inputStream) {
        this(service, reference, metadata);
        // Stream uploads also need the app context, which putStream supplies from the service.
        this.putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.stream(TEXT_PLAIN, context, inputStream));
    }

    /**
     * Shared by the other constructors. A null metadata becomes an empty default, so
     * addCustomMetadata can read it without null checks.
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
            TACStorageMetadata metadata) {
        super(service, reference);
        if (metadata == null) {
            this.metadata = new TACStorageMetadata.Builder().build();
        } else {
            this.metadata = metadata;
        }
    }

    @Override
    public TACStorageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Adds each standard header only when its metadata value is non-null, then adds every custom
     * metadata value as its own header. So a key with two values, e.g. x-cos-meta-tag with [a, b],
     * produces two headers with that name.
     */
    void addCustomMetadata(QCloudHttpRequest.Builder httpRequest) {
        if (metadata.getCacheControl() != null) {
            httpRequest.addHeader("Cache-Control", metadata.getCacheControl());
        }

        if (metadata.getContentDisposition() != null) {
            httpRequest.addHeader("Content-Disposition", metadata.getContentDisposition());
        }

        if (metadata.getContentEncoding() != null) {
            httpRequest.addHeader("Content-Encoding", metadata.getContentEncoding());
        }

        if (metadata.getContentLanguage() != null) {
            httpRequest.addHeader("Content-Language", metadata.getContentLanguage());
        }

        if (metadata.getContentMD5() != null) {
            httpRequest.addHeader("Content-MD5", metadata.getContentMD5());
        }

        if (metadata.getExpect() != null) {
            httpRequest.addHeader("Expect", metadata.getExpect());
        }

        if (metadata.getExpires() != null) {
            httpRequest.addHeader("Expires", metadata.getExpires());
        }

        if (metadata.getCustomMetadata() != null) {
            for (String key : metadata.getCustomMetadata().keySet()) {
                List<String> values = metadata.getCustomMetadata().get(key);
                for (String value : values) {
                    httpRequest.addHeader(key, value);
                }
            }
        }
    }

    @Override
    public TACStorageUploadTask addProgressListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        // The cast holds because the base method returns this, which is an instance of this
        // subclass; the same applies to the three overrides below.
        return (TACStorageUploadTask) super.addProgressListener(listener);
    }

    @Override
    public TACStorageUploadTask addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.addResultListener(listener);
    }

    @Override
    public TACStorageUploadTask removeProgressListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.removeProgressListener(listener);
    }

    @Override
    public TACStorageUploadTask removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.removeResultListener(listener);
    }

    @Override
    void enqueue() {
        // Metadata headers must be added before build(), since the built request is what gets
        // scheduled and stored in the base task.
        addCustomMetadata(putObjectRequest);
        super.scheduleRequest(putObjectRequest.build());
    }

    public void pause() { }

    public void resume() { }
}
