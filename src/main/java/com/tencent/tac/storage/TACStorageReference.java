/*
 * Addresses one object path inside a bucket as a Uri and turns calls on it into storage tasks. The
 * navigation methods derive new references from the path and keep the same service. Each put,
 * download or delete method builds a task, enqueues it at once and returns it, so that listeners
 * are attached to an HTTP task that already exists.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class TACStorageReference {

    private final Uri storageUri;
    private final TACStorageService storageService;

    TACStorageReference(Uri uri, TACStorageService service) {
        this.storageService = service;
        this.storageUri = uri;
    }

    public TACStorageReference child(String childPath) {
        // appendEncodedPath leaves childPath unencoded, so slashes in it add several segments:
        // "/docs" with "a/b.txt" becomes "/docs/a/b.txt".
        Uri childUri = this.storageUri.buildUpon().appendEncodedPath(childPath).build();
        return new TACStorageReference(childUri, this.storageService);
    }

    public TACStorageReference parent() {
        String path = storageUri.getPath();
        // The root ("/") and a Uri without a path have no parent and give null. Otherwise the last
        // segment is cut, so "/docs/a.txt" gives "/docs", and a relative path with no slash falls
        // back to "/".
        if (path != null && !path.equals("/")) {
            int index = path.lastIndexOf('/');
            if (index == -1) {
                path = "/";
            } else {
                path = path.substring(0, index);
            }
            Uri parentUri = storageUri.buildUpon().path(path).build();
            return new TACStorageReference(parentUri, this.storageService);
        } else {
            return null;
        }
    }

    public TACStorageReference root() {
        Uri rootUri = storageUri.buildUpon().path("").build();
        return new TACStorageReference(rootUri, this.storageService);
    }

    public String getPath() {
        return storageUri.getPath();
    }

    public String getBucket() {
        return storageService.getBucket();
    }

    public String getRegion() {
        return storageService.getRegion();
    }

    public String getName() {
        String path = storageUri.getPath();
        // Returns the text after the last slash, e.g. "/docs/a.txt" gives "a.txt"; a path without
        // slashes is returned whole.
        int index = path.lastIndexOf('/');
        return index != -1 ? path.substring(index + 1) : path;
    }

    public TACStorageUploadTask putData(byte[] data, TACStorageMetadata metadata) {
        TACStorageUploadTask uploadTask = new TACStorageUploadTask(storageService, this, metadata, data);
        uploadTask.enqueue();
        return uploadTask;
    }

    public TACStorageUploadTask putFile(Uri fileUri, TACStorageMetadata metadata) {
        return putFile(fileUri, metadata, null);
    }

    public TACStorageUploadTask putStream(InputStream inputStream, TACStorageMetadata metadata) {
        TACStorageUploadTask uploadTask = new TACStorageUploadTask(storageService, this, metadata,
                storageService.getAppContext(), inputStream);
        uploadTask.enqueue();
        return uploadTask;
    }

    public TACStorageUploadTask putFile(Uri fileUri, TACStorageMetadata metadata, String uploadId) {
        // Only the Uri's path is read, so the Uri must name a local file by its file-system path.
        File uploadFile = new File(fileUri.getPath());
        if (!uploadFile.exists()) {
            throw new IllegalArgumentException("file not exists : " + fileUri);
        }

        TACStorageUploadTask uploadTask;
        // Files of up to 2097152 bytes (2 MiB) go as one PUT. Larger files use the multipart task,
        // which is the only task that receives uploadId.
        if (uploadFile.length() <= 2097152L) { // upload as single part
            uploadTask = new TACStorageUploadTask(storageService, this, metadata, uploadFile);
        } else { // upload as multi parts
            uploadTask = new TACStorageMultiPartUploadTask(storageService, this, metadata, uploadFile, uploadId);
        }

        uploadTask.enqueue();
        return uploadTask;
    }

    public TACStorageDownloadTask downloadToFile(Uri fileUri) {
        TACStorageDownloadTask downloadTask = new TACStorageDownloadTask(storageService, this, fileUri);
        downloadTask.enqueue();
        return downloadTask;
    }

    public TACStorageDeleteTask delete() {
        TACStorageDeleteTask deleteTask = new TACStorageDeleteTask(storageService, this);
        deleteTask.enqueue();
        return deleteTask;
    }
}
