package com.SymeVo.healty.uswa99dev;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its /7.html page: seven comma-separated fields
 * (current listeners, status, peak, max, unique listeners, bitrate, song title) inside the body.
 * A page not in that form reports its text with -1 (no seven fields) or -3 (a field is not a
 * number); a server that cannot be read reports -2. The load always ends with a result, the
 * empty one after an error.
 */
public class StreamMetadataTask extends MetadataLoader<String> {

    public interface TrackCallback {
        void onResult(TrackMetadata metadata);

        void onError(String text, int code);
    }

    private final TrackCallback callback;
    private String errorText;
    private int errorCode;

    public StreamMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer /7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                html = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorText = urls[0];
            errorCode = -2;
            return TrackMetadata.empty();
        }
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            errorText = urls[0];
            errorCode = -1;
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            errorText = urls[0];
            errorCode = -3;
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (errorText != null) {
            callback.onError(errorText, errorCode);
        }
        callback.onResult((TrackMetadata) result);
    }
}
