/*
 * Runs a multipart upload on the HTTP executor. It initiates an upload or lists the parts of an
 * existing one, sends each missing part of PART_SIZE bytes, then posts the completion list. pause,
 * resume and cancel coordinate with the running loop through a token object held in run and the
 * request held in current. A run whose token is no longer current stops at its next send.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads a file in parts, one request at a time in the background. The task resolved from the
 * initiating request is not sent itself: its listeners get progress over the whole file and one
 * result, the completing request's answer or the first failure.
 */
public class TACStorageMultiPartUploadTask extends TACStorageUploadTask {

    /**
     * This is 1 MiB. A 2,621,440-byte file gives parts 1 and 2 of 1,048,576 bytes each and part 3
     * of 524,288 bytes.
     */
    static final long PART_SIZE = 1048576L;

    /**
     * Group 1 reads the id from an initiate answer. Groups 2 and 3 read the number and ETag of
     * each part from a list-parts answer.
     */
    private static final Pattern ANSWER = Pattern.compile(
            "<UploadId>(.*?)</UploadId>|<PartNumber>(\\d+)</PartNumber>.*?<ETag>(.*?)</ETag>");

    private final File uploadFile;
    private final QCloudHttpRequest.Builder<Void> initRequest;
    private volatile String uploadId;
    // The running upload, null while paused: a paused run stops at its next request.
    private volatile Object run;
    /**
     * The request now being sent, kept so that pause can cancel it.
     */
    private volatile HttpTask<Void> current;

    TACStorageMultiPartUploadTask(TACStorageService service, TACStorageReference reference,
            TACStorageMetadata metadata, File uploadFile, String uploadId) {
        super(service, reference, metadata);
        this.uploadFile = uploadFile;
        this.uploadId = uploadId;
        this.initRequest = newRequest()
                .method("POST")
                .path(reference.getPath())
                .query("uploads", null);
    }

    String getUploadId() {
        return uploadId;
    }

    @Override
    void enqueue() {
        addCustomMetadata(initRequest);
        super.resolveRequest(initRequest.build());
        // Listeners attach to this outer task, and observeOn moves their callbacks onto the UI
        // thread.
        getHttpTask().observeOn(TaskExecutors.UI_THREAD_EXECUTOR);
        resume();
    }

    @Override
    public void pause() {
        // Clearing run first makes the loop's next send return null; cancelling current stops a
        // request already in flight.
        run = null;
        HttpTask<Void> task = current;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public synchronized void resume() {
        // Each run gets a fresh token, so a run from before a pause that wakes late finds a
        // different token and stops.
        if (run == null && !ended()) {
            Object run = new Object();
            this.run = run;
            TaskExecutors.HTTP_EXECUTOR.execute(() -> upload(run));
        }
    }

    @Override
    public void cancel() {
        pause();
        if (!ended()) {
            getHttpTask().finish(null, new QCloudClientException("cancelled"));
        }
    }

    private boolean ended() {
        return getHttpTask().getResult() != null || getHttpTask().getException() != null;
    }

    private void upload(Object run) {
        long length = uploadFile.length();
        Map<Integer, String> parts = new TreeMap<>();
        try {
            // With an id, given at creation or learned by an earlier run, the server's part list
            // takes the place of the initiate call, so a resumed upload skips the parts already
            // stored.
            HttpResult<Void> result = send(run, uploadId == null ? initRequest : uploadRequest("GET"), -1);
            if (result == null) {
                return;
            }
            // Without a download file the content is the body's text, whatever the type.
            Matcher answer = ANSWER.matcher(String.valueOf((Object) result.content()));
            while (answer.find()) {
                if (answer.group(1) != null) {
                    uploadId = answer.group(1);
                } else {
                    parts.put(Integer.valueOf(answer.group(2)), answer.group(3));
                }
            }

            for (int number = 1; (number - 1) * PART_SIZE < length; number++) {
                long offset = (number - 1) * PART_SIZE;
                if (!parts.containsKey(number)) {
                    // The body is the file slice starting at offset, at most PART_SIZE long; the
                    // part's ETag comes from the response header.
                    result = send(run, uploadRequest("PUT")
                            .query("partNumber", String.valueOf(number))
                            .body(RequestBodySerializer.file(TEXT_PLAIN, uploadFile, offset,
                                    Math.min(PART_SIZE, length - offset))), offset);
                    if (result == null) {
                        return;
                    }
                    parts.put(number, result.header("ETag"));
                }
            }

            StringBuilder xml = new StringBuilder("<CompleteMultipartUpload>");
            // TreeMap iteration lists the parts in ascending number order.
            parts.forEach((number, etag) -> xml.append("<Part><PartNumber>").append(number)
                    .append("</PartNumber><ETag>").append(etag).append("</ETag></Part>"));
            byte[] body = xml.append("</CompleteMultipartUpload>").toString().getBytes(StandardCharsets.UTF_8);
            result = send(run, uploadRequest("POST").body(RequestBodySerializer.bytes("application/xml", body)), -1);
            if (result != null) {
                getHttpTask().finish(result, null);
            }
        } catch (QCloudClientException e) {
            // Only the current run may end the task. A failure caught after a pause, or by a
            // superseded run, is dropped, which leaves the task open for resume.
            if (run == this.run) {
                getHttpTask().finish(null, e);
            }
        }
    }

    private QCloudHttpRequest.Builder<Void> uploadRequest(String method) {
        return newRequest()
                .method(method)
                .path(getReference().getPath())
                .query("uploadId", uploadId);
    }

    /**
     * Reports progress from offset on, unless it is -1. Returns null when the run is over: paused,
     * or ended by an unsuccessful answer.
     */
    private HttpResult<Void> send(Object run, QCloudHttpRequest.Builder<Void> request, long offset)
            throws QCloudClientException {
        HttpTask<Void> task = getService().resolveRequest(request.build());
        // current is set before the token check. A pause that comes before the check is seen by
        // it, and one that comes after it cancels this task.
        current = task;
        if (run != this.run) {
            return null;
        }
        if (offset >= 0) {
            long length = uploadFile.length();
            // Example: 500 bytes into part 2 of a 2,621,440-byte file reports 1,049,076 of
            // 2,621,440.
            task.addProgressListener((complete, target) -> getHttpTask().onProgress(offset + complete, length));
        }
        HttpResult<Void> result = task.executeNow();
        if (!result.isSuccessful()) {
            // An unsuccessful answer ends the outer task with that result rather than with an
            // exception.
            getHttpTask().finish(result, null);
            return null;
        }
        return result;
    }
}
