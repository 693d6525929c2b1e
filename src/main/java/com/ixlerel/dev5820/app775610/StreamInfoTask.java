package com.ixlerel.dev5820.app775610;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, {@code /7.html} on the stream's host, and hands the figures
 * on as a {@link StreamInfo}, or null when the page can't be had or read.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    private static final int TIMEOUT_MS = 10000;

    public StreamInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, read);
                }
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            return info == null ? null : new StreamInfo(info);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onPostExecute(streamInfo);
    }
}
