package com.ixlerel.dev5820.app775610;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S).
 */
public final class HttpDownloader {
    /** Follows a download: its total size, and its progress after each chunk. */
    public interface Listener {
        /** How many bytes to write between two {@link #onProgress} calls. */
        int getChunkSize();

        /** The size the server announced, or -1 when it announced none. */
        void setTotalBytes(long totalBytes);

        /** Called after each chunk and at the end; returning true cancels the download. */
        boolean onProgress(long writtenBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs {@code fromUri} with {@code acceptHeader} as its Accept header and writes the body to
     * {@code toFile}. An answer other than 2xx, or one whose MIME type is in
     * {@code unacceptableMimeTypes}, throws an IOException. A cancelled download returns without
     * a throw. Either way no partial file is left: the body goes to a ".part" file that becomes
     * {@code toFile} only when complete.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            mimeType = (mimeType != null) ? mimeType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (written - reported >= listener.getChunkSize()) {
                        reported = written;
                        if (listener.onProgress(written)) {
                            return;
                        }
                    }
                }
                if (listener.onProgress(written)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
