// Stand-in for the QCloud HTTP library, which cannot be had here; see README.md.
package com.tencent.qcloud.core.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A request body, read into memory when the request is sent.
 */
public class RequestBodySerializer {

    interface Source {
        byte[] read() throws IOException;
    }

    final String contentType;
    final Source source;

    private RequestBodySerializer(String contentType, Source source) {
        this.contentType = contentType;
        this.source = source;
    }

    public static RequestBodySerializer bytes(String contentType, byte[] data) {
        return new RequestBodySerializer(contentType, () -> data);
    }

    public static RequestBodySerializer file(String contentType, File file) {
        return file(contentType, file, 0, file.length());
    }

    public static RequestBodySerializer file(String contentType, File file, long offset, long length) {
        return new RequestBodySerializer(contentType, () -> {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] data = new byte[(int) length];
                in.seek(offset);
                in.readFully(data);
                return data;
            }
        });
    }

    public static RequestBodySerializer stream(String contentType, Context context, InputStream inputStream) {
        return new RequestBodySerializer(contentType, inputStream::readAllBytes);
    }
}
