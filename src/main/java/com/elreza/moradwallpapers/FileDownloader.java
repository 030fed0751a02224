/*
 * Fetches one URL into a file per request on the IntentService worker thread. Each step is
 * announced by a local broadcast that carries the request's extras: DOWNLOADING, then throttled
 * PROGRESS, then DOWNLOADED, or ERROR with ERROR_MESSAGE. The body is written to TO_PATH plus
 * ".part" and renamed into place only after a complete read. Non-2xx HTTP codes and listed MIME
 * types count as failures.
 */
package com.elreza.moradwallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH, one request at a time, off the main thread
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.elreza.moradwallpapers.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elreza.moradwallpapers.extra.ACCEPT_HEADER");
        // Defaults to false, so an existing file is kept unless the request asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elreza.moradwallpapers.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Without OVERWRITE a file already there counts as downloaded and nothing is fetched
        if (!overwrite && file.exists()) {
            broadcast(new Intent("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADED"), intent);
            return;
        }
        // Sent before connecting, so receivers learn of the attempt even when the connection then
        // fails.
        broadcast(new Intent("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADING"), intent);
        // The body goes to a part file first, so a failed download leaves nothing at TO_PATH
        File partFile = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            // openConnection does not connect yet; getResponseCode or getContentType below does,
            // after the Accept header is set.
            connection = new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                // Connections that are not HTTP skip the status check.
                int code = ((HttpURLConnection) connection).getResponseCode();
                // A 404 becomes an IOException whose message is "HTTP 404" followed by the
                // server's reason phrase.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            // Only the media type is compared, trimmed and lower-cased, so "text/html;
            // charset=utf-8" becomes "text/html"; the list is used as given, so its entries must
            // be lower case to match.
            if (contentType != null && unacceptableMimeTypes != null &&
                    unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLengthLong gives -1 for an unknown length, which becomes 0. TOTAL_BYTES 0
            // then means unknown, and the bytes == total case never fires.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            // Starting at 0 makes the first chunk always broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                // With 100000 bytes and every read filling the 8192-byte buffer, it takes 13
                // reads; the last read brings 1696 bytes, reaches bytes == total and always
                // broadcasts.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    // At most five PROGRESS broadcasts a second, and one for the last bytes
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 200 || bytes == total) {
                        lastProgressTime = now;
                        Intent progress = new Intent("com.elreza.moradwallpapers.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.elreza.moradwallpapers.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.elreza.moradwallpapers.extra.TOTAL_BYTES", total);
                        broadcast(progress, intent);
                    }
                }
            }
            // renameTo returns false rather than throwing; turning that into an IOException sends
            // it through the cleanup and ERROR path.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(new Intent("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            // Removes the partial body only; the file at TO_PATH is untouched, so with OVERWRITE a
            // failed download keeps the old file.
            partFile.delete();
            Intent error = new Intent("com.elreza.moradwallpapers.FileDownloader.broadcast.ERROR");
            // Some IOExceptions have no message; toString at least gives the class name.
            error.putExtra("com.elreza.moradwallpapers.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error, intent);
        } finally {
            // Releases the connection after both success and failure.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    // Every broadcast carries the request's own extras back
    private void broadcast(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so FROM_URI, TO_PATH and any extras the caller added
        // come back to the receivers.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
