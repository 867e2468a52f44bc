/*
 * Streams a multipart/form-data POST over an HttpURLConnection wrapped for Firebase Performance
 * monitoring. The constructor opens the connection's output stream, and form and file fields are
 * then written in call order. readResponse must come last: it writes the closing boundary, closes
 * the body and reads the reply. Text parts go through a PrintWriter while file bytes go straight
 * to the underlying stream, so each side is flushed before the other writes. The boundary is the
 * fixed string "*****".
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.internal.Util;

public class MultipartUploader {

    private String charset = "UTF-8";
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    /**
     * A progress callback fires only after at least this fraction (5%) more of the file has been
     * sent.
     */
    private static float progressStep = 0.05f;
    private UploadProgress.ProgressListener progressListener;

    public MultipartUploader( String requestURL,UploadProgress.ProgressListener progressListener) throws IOException {

        this.progressListener = progressListener;
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // 600000 ms is ten minutes, used for both connecting and reading.
        connection.setConnectTimeout(600000);
        connection.setReadTimeout(600000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Chunked mode with 1024-byte chunks sends the body as it is written, without buffering it
        // first to learn its length.
        connection.setChunkedStreamingMode(1024);

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
        connection.setRequestProperty("User-Agent", "JallaTor");
        connection.setRequestProperty("Uploading", "httpurlconnection");
        connection.setRequestProperty("Connection", "close");

        // The signature is computed from the URL's query parameters and sent as a _sign header
        // only when it is not empty.
        String sign = RetrofitManager.getSign(UrlUtils.Query.urlGetParameters(requestURL));
        if(!TextUtils.isEmpty(sign)) {
            connection.setRequestProperty("_sign", sign);
        }
        outputStream = connection.getOutputStream();
        // PrintWriter autoflush acts only on println, printf and format, so the append calls below
        // flush by hand.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    public void appendFormField(String name, String value){
        writer.append("--*****").append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // Flushed so this part is in the stream before any file bytes are written to outputStream
        // directly.
        writer.flush();
    }

    public void appendFileField(String fieldName, File file)
            throws IOException {
        String fileName = file.getName();
        writer.append("--*****").append(LINE_FEED);
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append(
                "Content-Type: "
                        + contentType)
                .append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The part headers must reach the stream before the raw bytes; otherwise they would land
        // after the file contents.
        writer.flush();

        long fileSize = file.length();
        // total number of bytes read
        long total = 0;
        float progress = 0.0f;
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            // number of bytes read at a time
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                total += read;
                // For example, a 1,000,000-byte file read 4096 bytes at a time first reports after
                // 13 reads: 53,248 bytes gives 0.053, the first value at least 0.05 above zero. An
                // empty file never enters the loop, so the division by its size never runs.
                float currentProgress = total / (float) fileSize;
                if (progressListener != null && currentProgress - progress >= progressStep) {
                    progressListener.onProgress(currentProgress);
                    progress = currentProgress;
                }
            }
            outputStream.flush();
        }finally {
            Util.closeQuietly(inputStream);
        }
        // The CRLF ends the file part before the next boundary or the closing one.
        writer.append(LINE_FEED);
        writer.flush();
    }


    public String readResponse() throws IOException {
        // "--*****--" closes the body. Closing the writer also closes outputStream, and any append
        // after this call writes nothing.
        writer.append("--*****--").append(LINE_FEED);
        writer.flush();
        writer.close();

        int status = connection.getResponseCode();
        // Any status other than 200 disconnects and throws, so the body of an error reply is never
        // read.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));
        try {
            String line = null;
            // readLine drops line endings, so each line gets "\n" and the result ends with one.
            // The reader uses the platform default charset.
            while ((line = reader.readLine()) != null) {
                response.append(line).append("\n");
            }
        }finally {
            reader.close();
            Util.closeQuietly(outputStream);
            connection.disconnect();
        }

        return response.toString();
    }
    /**
     * Multipart headers and boundaries are separated by CRLF line endings.
     */
    private static final String LINE_FEED = "\r\n";
}
