package com.alnoro.wrenda.commonlibrary.retrofit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file as a request body (multipart part) that tells its listener how much of it has been written.
 */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        /**
         * @param progress the share of the file written so far, 0..1
         */
        void onProgress(float progress);
    }

    private final File file;
    private final ProgressListener listener;

    public ProgressRequestBody(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long sent = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                sink.write(buffer, 0, n);
                sent += n;
                if (listener != null && total > 0) {
                    listener.onProgress(sent / (float) total);
                }
            }
        }
    }
}
