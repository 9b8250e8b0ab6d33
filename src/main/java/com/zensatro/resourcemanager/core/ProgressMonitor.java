/*
 * Polls the download manager about once a second for every file id of every registered listener,
 * passing byte progress on each poll and reporting failed downloads as finished with a false
 * status. run() never returns, so it occupies whichever thread runs it. Listeners are held in a
 * copy-on-write list, so they can register or unregister while the loop iterates.
 */
package com.zensatro.resourcemanager.core;

import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressMonitor implements Runnable
{
    private static final String TAG = ProgressMonitor.class.getSimpleName();
    private static boolean DBG = false;

    private final DownloadManager mDownloadManager;
    /**
     * Copy-on-write lets the polling loop iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private final List<OnProgressListener> mProgressListeners = new CopyOnWriteArrayList<OnProgressListener>();

    public ProgressMonitor(DownloadManager downloadManager)
    {
        mDownloadManager = downloadManager;
    }

    /**
     * Accepts LanguageToDownload, which must therefore implement OnProgressListener for the add to
     * compile.
     */
    public void registerProgressListener(LanguageToDownload listener)
    {
        mProgressListeners.add(listener);
    }

    public void unregisterProgressListener(LanguageToDownload listener)
    {
        mProgressListeners.remove(listener);
    }

    @Override
    public void run()
    {
        DownloadManager.Query query = new DownloadManager.Query();
        while (true)
        {
            try
            {
                // An interruption is ignored and the loop carries on.
                Thread.sleep(1000);
            }
            catch (InterruptedException exception)
            {
                // continue
            }
            for (final OnProgressListener progressListener : mProgressListeners)
            {
                for (final long fileId : progressListener.getEnqueuedFileIds())
                {
                    // One query object is reused, its filter reset to each id in turn.
                    query.setFilterById(fileId);
                    Cursor cursor = mDownloadManager.query(query);
                    // An id the download manager no longer knows yields an empty cursor and no
                    // report for that file.
                    if (cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = cursor.getInt(columnReason);

                        int bytesDLIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                        int bytesDL = cursor.getInt(bytesDLIndex);

                        int columnSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                        int sizeTotal = cursor.getInt(columnSizeIndex);

                        if (DBG) Log.i(TAG," Download progress on " +
                                        fileId + " : " +
                                        bytesDL + "/" + sizeTotal);

                        // Sent on every poll, including for files that already finished.
                        progressListener.fileDownloadProgress(fileId, bytesDL, sizeTotal);

                        // Only a failed status produces a finished call here, with an empty local
                        // path; successful completion is not reported by this loop.
                        if (DownloadManager.STATUS_FAILED == status)
                        {
                            if (DBG) Log.i(TAG," Cannot download file reason " + reason);
                            progressListener.fileDownloadFinished(fileId, false, "");
                        }
                    }
                    cursor.close();
                }
            }
        }
    }

    public interface OnProgressListener
    {
        Set<Long> getEnqueuedFileIds();

        void fileDownloadProgress(long fileId, int downloadedBytes,
                int totalBytes);

        void fileDownloadFinished(long fileId, boolean status, String localPath);
    }
}
