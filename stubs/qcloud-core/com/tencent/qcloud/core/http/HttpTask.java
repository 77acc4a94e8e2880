// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Callbacks run on the observer executor and read the listeners when they run, so listeners added
 * on its thread right after schedule() get them all.
 */
public class HttpTask<T> implements QCloudProgressListener {

    private final QCloudHttpClient client;
    private final HttpRequest<T> request;
    private final QCloudCredentialProvider credentialProvider;
    private final List<QCloudResultListener<HttpResult<T>>> resultListeners = new CopyOnWriteArrayList<>();
    private final List<QCloudProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private volatile Executor observer;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private volatile HttpResult<T> result;
    private volatile QCloudClientException exception;

    HttpTask(QCloudHttpClient client, HttpRequest<T> request, QCloudCredentialProvider credentialProvider) {
        this.client = client;
        this.request = request;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Callbacks go to the main thread unless observeOn names another executor.
     */
    public HttpTask<T> schedule() {
        if (observer == null) {
            observer = TaskExecutors.UI_THREAD_EXECUTOR;
        }
        TaskExecutors.HTTP_EXECUTOR.execute(() -> {
            try {
                finish(executeNow(), null);
            } catch (QCloudClientException e) {
                finish(null, e);
            }
        });
        return this;
    }

    public HttpTask<T> observeOn(Executor executor) {
        observer = executor;
        return this;
    }

    /**
     * Reports progress, not the result.
     */
    @SuppressWarnings("unchecked")
    public HttpResult<T> executeNow() throws QCloudClientException {
        try {
            if (request.signer != null && credentialProvider != null) {
                request.signer.sign(request, credentialProvider.getCredentials());
            }
            HttpURLConnection connection = client.open(request);
            this.connection = connection;
            connection.setRequestMethod(request.method);
            if (request.body != null && !request.headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", request.body.contentType);
            }
            for (Map.Entry<String, List<String>> header : request.headers.entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (request.body != null) {
                byte[] body = request.body.source.read();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    copy(new ByteArrayInputStream(body), out, body.length);
                }
            }
            if (cancelled) {
                throw new IOException("cancelled");
            }
            int code = connection.getResponseCode();
            client.log(code + " " + request.method + " " + connection.getURL());
            boolean successful = code >= 200 && code < 300;
            InputStream in = successful ? connection.getInputStream() : connection.getErrorStream();
            String content = null;
            if (successful && request.downloadFile != null) {
                try (OutputStream out = new FileOutputStream(request.downloadFile)) {
                    copy(in, out, connection.getContentLengthLong());
                }
            } else {
                content = new String(in == null ? new byte[0] : in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new HttpResult<>(code, (T) content, connection::getHeaderField);
        } catch (IOException | RuntimeException e) {
            throw new QCloudClientException(cancelled ? new IOException("cancelled", e) : e);
        }
    }

    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int read; (read = in.read(buffer)) > 0; onProgress(done, total)) {
            out.write(buffer, 0, read);
            done += read;
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void finish(HttpResult<T> result, QCloudClientException exception) {
        this.result = result;
        this.exception = exception;
        deliver(() -> {
            for (QCloudResultListener<HttpResult<T>> listener : resultListeners) {
                if (exception != null) {
                    listener.onFailure(exception, null);
                } else {
                    // An answer with a status outside 200–299 still reaches onSuccess, and
                    // onFailure never gets a service exception. The SDK instead reports such a
                    // status as a QCloudServiceException.
                    listener.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void onProgress(long complete, long target) {
        deliver(() -> {
            for (QCloudProgressListener listener : progressListeners) {
                listener.onProgress(complete, target);
            }
        });
    }

    private void deliver(Runnable callback) {
        Executor executor = observer;
        if (executor != null) {
            executor.execute(callback);
        } else {
            callback.run();
        }
    }

    public HttpResult<T> getResult() {
        return result;
    }

    public QCloudClientException getException() {
        return exception;
    }

    public boolean isSuccessful() {
        return result != null && result.isSuccessful();
    }

    public void addResultListener(QCloudResultListener<HttpResult<T>> listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(QCloudResultListener<HttpResult<T>> listener) {
        resultListeners.remove(listener);
    }

    public List<QCloudResultListener<HttpResult<T>>> getAllResultListeners() {
        return resultListeners;
    }

    public void addProgressListener(QCloudProgressListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(QCloudProgressListener listener) {
        progressListeners.remove(listener);
    }

    public List<QCloudProgressListener> getAllProgressListeners() {
        return progressListeners;
    }

    public void removeAllListeners() {
        resultListeners.clear();
        progressListeners.clear();
    }
}
