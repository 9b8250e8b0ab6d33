/*
 * Stand-in for Android's DownloadManager under Robolectric, whose own shadow records requests but
 * never downloads them. Registered for every run in robolectric.properties. enqueue downloads the
 * request's URI to its destination on a thread of its own, moving the status from pending through
 * running to successful, or failed on an HTTP error or an I/O failure, and then sends
 * ACTION_DOWNLOAD_COMPLETE as Android does. query answers the columns the manager reads; remove
 * forgets the ids and stops their downloads.
 */
package com.zensatro.resourcemanager.stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn extends ShadowDownloadManager {

    private static final Object LOCK = new Object();
    /** Reason of each download that is running or has failed, by id; running ones hold 0. */
    private static final Map<Long, Integer> REASONS = new ConcurrentHashMap<Long, Integer>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id;
        final ShadowRequest shadow = Shadows.shadowOf(request);
        synchronized (LOCK) {
            id = super.enqueue(request);
            shadow.setStatus(DownloadManager.STATUS_PENDING);
            shadow.setTotalSize(-1);
            REASONS.put(id, 0);
        }
        final Context context = RuntimeEnvironment.getApplication();
        new Thread(() -> download(id, shadow, context)).start();
        return id;
    }

    private static void download(long id, ShadowRequest request, Context context) {
        int status = DownloadManager.STATUS_FAILED;
        int reason = DownloadManager.ERROR_UNKNOWN;
        request.setStatus(DownloadManager.STATUS_RUNNING);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            reason = connection.getResponseCode();
            if (reason == HttpURLConnection.HTTP_OK) {
                request.setTotalSize(connection.getContentLengthLong());
                File destination = new File(request.getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1 && REASONS.containsKey(id)) {
                        out.write(buffer, 0, read);
                        request.setBytesSoFar(request.getBytesSoFar() + read);
                    }
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
                reason = 0;
            }
            connection.disconnect();
        } catch (IOException e) {
            // Every I/O failure, from the network or from the disk, gets ERROR_FILE_ERROR in this
            // stub, whereas Android reports a failure while receiving data over the network as
            // ERROR_HTTP_DATA_ERROR.
            reason = DownloadManager.ERROR_FILE_ERROR;
        }
        synchronized (LOCK) {
            if (!REASONS.containsKey(id)) {
                return; // removed meanwhile
            }
            request.setStatus(status);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                REASONS.remove(id);
            } else {
                REASONS.put(id, reason);
            }
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Only these six columns exist here, unlike Android's cursor, which also has others such
        // as COLUMN_TITLE and COLUMN_MEDIA_TYPE, so looking those up fails.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_URI});
        synchronized (LOCK) {
            // Only ids given with setFilterById are read. A query with no id filter therefore
            // gives an empty cursor, where Android lists every download, and any status filter is
            // ignored.
            for (long id : Shadows.shadowOf(query).getIds()) {
                DownloadManager.Request request = getRequest(id);
                if (request != null) {
                    ShadowRequest shadow = Shadows.shadowOf(request);
                    Integer reason = REASONS.get(id);
                    cursor.addRow(new Object[] {id, shadow.getStatus(), reason == null ? 0 : reason,
                            shadow.getBytesSoFar(), shadow.getTotalSize(), shadow.getDestination().toString()});
                }
            }
        }
        return cursor;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        synchronized (LOCK) {
            for (long id : ids) {
                REASONS.remove(id);
            }
            return super.remove(ids);
        }
    }
}
