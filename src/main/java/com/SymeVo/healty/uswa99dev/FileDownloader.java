/*
 * Downloads one URL to a local path per request on the service's worker thread. It writes to a
 * .part file that is renamed onto the target only when the download is complete. Each request
 * yields local broadcasts: DOWNLOADING and PROGRESS while it runs, then one of DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras back. CANCEL requests are caught in
 * onStartCommand on the main thread, so they reach the shared cancelled set while the worker is
 * still busy with an earlier download.
 */
package com.SymeVo.healty.uswa99dev;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local
 * broadcast that carries the request's extras back. A CANCEL for a URI stops its download at
 * once, or keeps it from starting.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.SymeVo.healty.uswa99dev.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.SymeVo.healty.uswa99dev.extra.";
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Written on the main thread and read on the worker, hence a concurrent set. An entry is
     * consumed by the first check for its URI, so a CANCEL for a URI not yet requested drops that
     * URI's next request.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        // CANCEL intents are still queued by the superclass, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String to = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (cancelled.remove(from)) {
            broadcast(request, "CANCELLED");
            return;
        }
        File target = new File(to);
        // An existing target counts as downloaded unless OVERWRITE is set, and no connection is
        // made.
        if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        // Writing to a side file keeps a partial download from ever appearing at the target path.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error(request, "HTTP " + connection.getResponseCode() + " " + from);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared: "text/html;
                // charset=UTF-8" is checked as "text/html".
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    error(request, "Unacceptable type " + type + " " + from);
                    return;
                }
                // This is -1 when the server sends no length. Then done never equals total, and
                // progress is reported only every 64 KiB.
                long total = connection.getContentLength();
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per buffer read, so a cancel takes effect within one read.
                        // The partial file is deleted and no ERROR is sent.
                        if (cancelled.remove(from)) {
                            out.close();
                            part.delete();
                            broadcast(request, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // With full 8192-byte reads of a 200000-byte file, progress goes out at
                        // 65536, 131072 and 196608 bytes, then at 200000 because done equals
                        // total.
                        if (done - reported >= PROGRESS_STEP || done == total) {
                            reported = done;
                            Intent progress = new Intent(PREFIX + "broadcast.PROGRESS");
                            progress.putExtras(request);
                            progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename becomes an IOException, so the .part file is removed and an ERROR is
            // sent.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + to);
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            error(request, e.getMessage());
        }
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtras(request);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.putExtras(request);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
