/*
 * Three static helpers called in order for one download. openConnection turns HTTP error codes
 * into exceptions and returns null for non-HTTP URLs. hasContentType checks the media type.
 * download streams the body to a file and reports through ProgressCallback, which can also stop
 * it. download always disconnects the connection, and it deletes the file unless the whole body
 * was written and the callback did not cancel.
 */
package com.mivorio.dev476632.app481810;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads: opening a connection, checking its content type and copying its body to a file
 * while reporting progress.
 */
public final class DownloadUtils {

    /**
     * Bytes read per call; the callback's chunk size, not this buffer, sets how often progress is
     * reported.
     */
    private static final int BUFFER_SIZE = 16384;

    /** Follows a download: its size, its progress, and whether it should stop. */
    public interface ProgressCallback {
        /**
         * @return The number of bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * Reports the progress of the download.
         * @param progressBytes The number of bytes downloaded so far.
         * @return {@code true} if the download should stop.
         */
        boolean shouldCancel(long progressBytes);

        /**
         * @param totalBytes The size of the download, or 0 when it is not known.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Opens an HTTP connection to the URL and checks its response code.
     * @param url The URL to open.
     * @param acceptHeader The value of the Accept header, or {@code null} for none.
     * @param userAgent The value of the User-Agent header, or {@code null} for the default.
     * @param connectTimeout The connect timeout in milliseconds.
     * @param readTimeout The read timeout in milliseconds.
     * @return The connected connection, or {@code null} if the URL is not an HTTP(S) URL.
     * @throws IOException If the connection fails or the server answers with an HTTP error.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout)
            throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // A non-HTTP URL, such as a file URL, gives null instead of an exception, so callers must
        // check for null.
        if (!(urlConnection instanceof HttpURLConnection))
            return null;
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Redirects are followed automatically, though HttpURLConnection does not follow a
        // redirect that switches between HTTP and HTTPS.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        // getResponseCode sends the request. Any code from 400 up disconnects and throws; 404 and
        // 410 throw FileNotFoundException so callers can tell a missing resource from other
        // failures.
        if (code >= 400) {
            String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
                throw new FileNotFoundException(message);
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * @param connection An open connection.
     * @param mimeTypes The content types to look for, such as "text/html".
     * @return {@code true} if the content type of the connection, without its parameters, is one
     *     of mimeTypes (ignoring case).
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null || mimeTypes == null)
            return false;
        // Parameters are cut off: "audio/mpeg; charset=x" is compared as "audio/mpeg".
        int index = contentType.indexOf(';');
        if (index >= 0)
            contentType = contentType.substring(0, index);
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (mimeType != null && mimeType.trim().equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    /**
     * Copies the body of the connection to the file, reporting progress to the callback after each
     * chunk and at the end. A download that fails or is stopped by the callback leaves no file.
     * @param connection An open connection.
     * @param file The file to write.
     * @param callback Told the size and progress; may be {@code null}.
     * @return {@code true} if the whole body was written; {@code false} if the callback stopped it.
     * @throws IOException If reading or writing fails.
     */
    public static boolean download(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        long total = connection.getContentLength();
        // An unknown length comes back as -1 and is reported as 0.
        if (callback != null)
            callback.setTotalBytes(total > 0 ? total : 0);
        boolean completed = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long progress = 0;
            // With no callback, the report threshold is never reached.
            long nextReport = callback != null ? callback.getChunkSize() : Long.MAX_VALUE;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                // Reports happen once per chunk, not once per read. With a 100000-byte chunk and
                // 16384-byte reads, the first report comes at 114688 bytes, and the next threshold
                // is 214688.
                if (callback != null && progress >= nextReport) {
                    if (callback.shouldCancel(progress))
                        return false;
                    // The next threshold counts from the bytes actually written, so uneven reads
                    // do not pile up and trigger early reports.
                    nextReport = progress + callback.getChunkSize();
                }
            }
            // The output is closed before the final check, so a close failure throws before
            // completed is set and the file is deleted.
            out.close();
            out = null;
            // One final report at the end gives the callback a last chance to cancel, and then the
            // file is deleted too.
            completed = callback == null || !callback.shouldCancel(progress);
            return completed;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore: the file is deleted below.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            // Runs on every path, including the early return on cancel, so the connection never
            // outlives this call.
            connection.disconnect();
            // completed stays false on exceptions and on cancel, so a partial file is never left
            // behind.
            if (!completed)
                file.delete();
        }
    }
}
