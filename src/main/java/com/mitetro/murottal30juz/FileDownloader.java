/*
 * Download requests wait in the IntentService queue and run one by one on its worker thread.
 * Cancels are recorded in onStartCommand on the main thread as soon as they arrive. A cancel
 * stores a time per URL, and a request is cancelled when its own TIMESTAMP is not later than that
 * time. This stops queued and running requests made before the cancel but not ones made after it.
 * The check runs before connecting, after each read of the body and once more at the end.
 */
package com.mitetro.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step with a
 * local broadcast that carries the request's extras. A cancelled or failed download leaves no
 * partial file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mitetro.murottal30juz.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mitetro.murottal30juz.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.mitetro.murottal30juz.extra.FROM_URI";
    /**
     * Both requests and cancels carry this time. A request without it counts as 0, so any cancel
     * of its URL stops it.
     */
    private static final String EXTRA_TIMESTAMP = "com.mitetro.murottal30juz.extra.TIMESTAMP";

    /**
     * The time of the latest cancel of each URL; downloads requested no later than it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting in the queue behind the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);
            if (fileUrl != null) {
                // A cancel without TIMESTAMP uses the current time, which stops every request of
                // the URL made so far. Keeping the maximum means a late, older cancel never lowers
                // the bar; for example, 2000 stays when 1500 arrives.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                Long earlier = cancelTimes.get(fileUrl);
                cancelTimes.put(fileUrl, earlier != null ? Math.max(earlier, time) : time);
            }
        }
        // The cancel still enters the queue, where onHandleIntent drops it; passing it on keeps
        // IntentService's start-id bookkeeping for stopping itself.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        // Example: a cancel at 2000 stops requests stamped 2000 or earlier, and one stamped 2001
        // goes ahead.
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent msg = new Intent(BROADCAST_PREFIX + name);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied first, so receivers can match replies to requests,
        // and a key in extras replaces a request extra of the same name.
        msg.putExtras(request);
        if (extras != null) {
            msg.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        // A request cancelled while it was waiting is answered without touching the network or the
        // file.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        String fileUrl = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH"));
        // DOWNLOADING is sent before connecting, so the status changes even while the server is
        // slow to answer.
        broadcast(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            String accept = request.getStringExtra("com.mitetro.murottal30juz.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; an IOException from it lands in the catch below
            // as an error.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mitetro.murottal30juz.extra.UNACCEPTABLE_MIME_TYPES");
            // Codes of 400 and above are errors, for example "HTTP 404 Not Found: " followed by
            // the URL.
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fileUrl;
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error = "Unacceptable content type " + type + ": " + fileUrl;
            } else {
                // download returns false only on cancel; an I/O failure while copying throws and
                // is reported as ERROR.
                cancelled = !download(request, connection, file);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An error or a cancel deletes the file at TO_PATH, so no partial file is left. Deleting a
        // file that was never created does nothing.
        if (error != null || cancelled) {
            file.delete();
        }
        // An error takes precedence over a cancel when choosing the reply.
        if (error != null) {
            broadcast(request, "ERROR", new Intent().putExtra("com.mitetro.murottal30juz.extra.ERROR_MESSAGE", error));
        } else if (cancelled) {
            broadcast(request, "CANCELLED", null);
        } else {
            broadcast(request, "DOWNLOADED", null);
        }
    }

    /**
     * Copies the answer's body to the file, with PROGRESS broadcasts at most four times a second.
     * Returns false when the download was cancelled meanwhile.
     */
    private boolean download(Intent request, HttpURLConnection connection, File file) throws IOException {
        // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
        long total = connection.getContentLength();
        long bytes = 0;
        long lastProgress = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so a cancel stops the copy within
                // one 8192-byte buffer.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk is always reported. After that at
                // least 250 ms pass between reports, so the last bytes may arrive without a
                // PROGRESS of their own.
                if (now - lastProgress >= 250) {
                    lastProgress = now;
                    broadcast(request, "PROGRESS", new Intent()
                            .putExtra("com.mitetro.murottal30juz.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.mitetro.murottal30juz.extra.TOTAL_BYTES", total));
                }
            }
        }
        // A cancel that arrives after the last read still counts, so the finished file is deleted
        // and CANCELLED is sent.
        return !isCancelled(request);
    }
}
