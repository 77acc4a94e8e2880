/*
 * A view of a task at one callback: the task itself, byte counts for progress events, and an
 * optional exception, plus an upload id set for multipart progress. getError prefers the stored
 * exception and otherwise reads the task's HTTP state. It turns an unsuccessful response into a
 * QCloudServiceException whose code, message and request id are filled from the XML body.
 */
package com.tencent.tac.storage;

import android.util.Xml;

import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpTask;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TACStorageTaskSnapshot {

    private final TACStorageTask storageTask;

    private final long bytesTransferred;
    private final long totalByteCount;
    private final Exception exception;
    private String uploadId;

    TACStorageTaskSnapshot(TACStorageTask storageTask) {
        this.storageTask = storageTask;
        // -1 marks the byte counts as unknown for result snapshots; only the progress constructor
        // sets real values.
        this.bytesTransferred = -1;
        this.totalByteCount = -1;
        this.exception = null;
    }

    TACStorageTaskSnapshot(TACStorageTask storageTask, long bytesTransferred, long totalByteCount) {
        this.bytesTransferred = bytesTransferred;
        this.totalByteCount = totalByteCount;
        this.storageTask = storageTask;
        this.exception = null;
    }

    TACStorageTaskSnapshot(TACStorageTask storageTask, Exception exception) {
        this.storageTask = storageTask;
        this.exception = exception;
        this.bytesTransferred = -1;
        this.totalByteCount = -1;
    }

    public String getUploadId() {
        return uploadId;
    }

    void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public TACStorageTask getTask() {
        return storageTask;
    }

    public TACStorageReference getStorage() {
        return storageTask.getReference();
    }

    public TACStorageMetadata getMetadata() {
        return storageTask.getMetadata();
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalByteCount() {
        return totalByteCount;
    }

    /**
     * Sources are checked in this order: the exception passed in, then the HTTP task's own
     * exception, then an unsuccessful result converted to a service exception. Returns null when
     * the task succeeded or no HTTP task exists.
     */
    public Exception getError() {
        if (exception != null) {
            return exception;
        }

        HttpTask httpTask = storageTask.getHttpTask();
        if (httpTask != null && httpTask.getException() != null) {
            return httpTask.getException();
        } else if (httpTask != null && !httpTask.isSuccessful()
                && httpTask.getResult() != null) {
            QCloudServiceException serviceException = httpTask.getResult().asException();
            // The body is cast to String, so this path expects the response content to be XML
            // text.
            parseError((String) httpTask.getResult().content(), serviceException);
            return serviceException;
        }
        return null;
    }

    /**
     * Walks the pull-parser events. On a Code, Message or RequestId start tag, it steps to the
     * next event (the element's text) and copies it into the exception. For example,
     * <Error><Code>NoSuchKey</Code></Error> sets the error code to "NoSuchKey". Parse and read
     * errors are printed and swallowed, leaving whatever fields were set before the error.
     */
    private void parseError(String errorXML, QCloudServiceException e) {
        StringReader stringReader = new StringReader(errorXML);
        try {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(stringReader);
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlParser.getName();
                        if (tag.equalsIgnoreCase("Code")) {
                            xmlParser.next();
                            e.setErrorCode(xmlParser.getText());
                        } else if (tag.equalsIgnoreCase("Message")) {
                            xmlParser.next();
                            e.setErrorMessage(xmlParser.getText());
                        } else if (tag.equalsIgnoreCase("RequestId")) {
                            xmlParser.next();
                            e.setRequestId(xmlParser.getText());
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException parserException) {
            parserException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            stringReader.close();
        }
    }
}
