/*
 * Builds a multipart/form-data POST by hand: addField and addFile queue parts in call order, and
 * upload() then opens the connection, writes every text field and after them every file, and reads
 * back the response text. Progress reported to the listener counts only file bytes. The connection
 * is closed on both success and failure.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.GsonModule.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection (the uploads that do not go through Retrofit):
 * text fields and files are collected, then upload() sends them, signed like the Retrofit
 * requests, and returns the answer's text.
 */
public class UrlConnectionUploader {
    /**
     * Fixed separator written between parts; the request's Content-Type header names the same
     * value, so the two must stay identical.
     */
    private static final String BOUNDARY = "*****";
    private static final String LINE_FEED = "\r\n";

    private final String url;
    private final UploadCallbacks.RequestListener listener;
    /**
     * Each entry is a name/value pair, written in the order it was added.
     */
    private final List<String[]> fields = new ArrayList<>();
    /**
     * Each entry is a name and a File, cast back when upload runs.
     */
    private final List<Object[]> files = new ArrayList<>();

    public UrlConnectionUploader(String url, UploadCallbacks.RequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void addField(String name, String value) {
        fields.add(new String[]{name, value});
    }

    public void addParam(String name, String value) {
        addField(name, value);
    }

    public void addFile(String name, File file) {
        files.add(new Object[]{name, file});
    }

    public void addParam(String name, File file) {
        addFile(name, file);
    }

    /**
     * Sends the request; an answer other than HTTP 200 throws.
     */
    public String upload() throws IOException {
        // The sum of all file sizes is the denominator for progress; text fields are left out. For
        // files of 1000 and 3000 bytes, the end of the first file reports 1000/4000 = 0.25.
        long total = 0;
        for (Object[] f : files) {
            total += ((File) f[1]).length();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked streaming sends the body as it is written, so no Content-Length has to be
            // computed in advance and the files are not buffered in memory.
            connection.setChunkedStreamingMode(4096);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setRequestProperty("Uploading", "httpurlconnection");
            // The signature is computed from the URL's query parameters only; the header is added
            // only when the signature is non-empty.
            String sign = RetrofitManager.getSign(UrlUtils.Query.urlGetParameters(url));
            if (!TextUtils.isEmpty(sign)) {
                connection.setRequestProperty("_sign", sign);
            }
            try (OutputStream out = connection.getOutputStream()) {
                for (String[] field : fields) {
                    write(out, "--" + BOUNDARY + LINE_FEED
                            + "Content-Disposition: form-data; name=\"" + field[0] + "\"" + LINE_FEED
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_FEED + LINE_FEED
                            + field[1] + LINE_FEED);
                }
                long sent = 0;
                for (Object[] f : files) {
                    File file = (File) f[1];
                    // The MIME type is guessed from the file-name extension; when no type is
                    // found, application/octet-stream is used.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, "--" + BOUNDARY + LINE_FEED
                            + "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED
                            + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_FEED
                            + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            sent += read;
                            // The total > 0 check avoids dividing by zero when there are no files
                            // or all of them are empty.
                            if (listener != null && total > 0) {
                                listener.onProgress(sent / (float) total);
                            }
                        }
                    }
                    // Ends this file's part, so the next boundary starts on its own line.
                    write(out, LINE_FEED);
                }
                // The trailing "--" marks the closing boundary, after which the server expects no
                // more parts.
                write(out, "--" + BOUNDARY + "--" + LINE_FEED);
            }
            // The response code is read only after the output stream has closed, which completes
            // the request body.
            int status = connection.getResponseCode();
            // Any status other than exactly 200, including other 2xx codes, is thrown as an
            // IOException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                // The response is read completely and decoded as UTF-8, whatever charset the
                // server declares.
                return answer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every text part is encoded as UTF-8, matching the charset declared in the field headers.
     */
    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
