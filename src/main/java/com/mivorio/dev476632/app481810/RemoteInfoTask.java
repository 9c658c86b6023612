/*
 * doInBackground fetches the server's statistics page and parses it into a StreamInfo, returning
 * null on any failure. onPostExecute then passes the result to the RemoteInfoListener, sending
 * null to onError. One task serves one stream uri, the first argument.
 */
package com.mivorio.dev476632.app481810;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its statistics page, /7.html on the stream's host and port.
 * Its body holds one comma-separated line: current listeners, stream status (1 online), peak
 * listeners, max listeners, unique listeners, bitrate and the current title (which may itself
 * hold commas). A failed request or a malformed answer is reported as an error.
 */
public class RemoteInfoTask extends TrackInfoLoader<String, StreamInfo> {
    private static final int TIMEOUT_MILLIS = 10000;

    private final RemoteInfoListener listener;

    public RemoteInfoTask(RemoteInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(uris[0]);
            URL url = new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // These servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The page is short; more than 8 KB means it is not the statistics page.
            while ((count = in.read(buffer)) != -1 && out.size() < 8192) {
                out.write(buffer, 0, count);
            }
            in.close();
            // ISO-8859-1 maps every byte to a char, so decoding cannot fail whatever the server
            // sends.
            return parse(out.toString("ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null unless the page has a body whose line has all seven fields, the first six numbers.
     */
    private static StreamInfo parse(String html) {
        // Lower-casing only locates the tags; the fields are cut from html itself, so the title
        // keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start) {
            return null;
        }
        // The limit of 7 leaves any commas after the sixth field in the title. Example:
        // "12,1,40,100,9,128,Song, Live" gives current 12, online 1, peak 40, max 100, unique 9,
        // bitrate 128 and the title "Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The arguments follow StreamInfo's order, not the page's: online is field 1, current
            // 0, unique 4, peak 2, max 3 and bitrate 5.
            return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Every failure path in doInBackground returns null, so this is the one place where
        // success and error part.
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onError();
        }
    }
}
