/*
 * Runs the update of one language: files already available locally are copied first, the rest are
 * queued with DownloadService, and update() blocks until every queued download is reported
 * finished or the update is aborted. DownloadService calls back through the
 * ProgressMonitor.OnProgressListener methods, which move each finished file into place, combine
 * progress across files and, once the enqueued map is empty, wake the waiting update() thread.
 * mEnqueuedFiles, keyed by download id, is the state shared between the updating thread and those
 * callbacks, hence the concurrent collections. The notification fields are only stored here and
 * read back through getters.
 */
package com.zensatro.resourcemanager.core;

import android.app.PendingIntent;
import android.net.Uri;
import android.util.Log;

import com.zensatro.resourcemanager.model.FileToDownload;
import com.zensatro.resourcemanager.model.FileToMove;
import com.zensatro.resourcemanager.util.Utils;
import com.zensatro.resourcemanager.util.Version;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanguageToDownload implements ProgressMonitor.OnProgressListener {

    private final static String TAG = LanguageToDownload.class.getSimpleName();
    private static final boolean DBG = false;

    private final DownloadService mDownloadService; // download service used for this language
    private final String mName; // name of the language
    private final Version mVersion; // version of this language
    private final Map<Long, FileToDownload> mEnqueuedFiles; // file id downloading for this language
    private final List<FileToMove> mFilesToCopy; // list of FileToMove for locally available files
    private final List<FileToDownload> mFilesToDownload; // list of FileToDownload for files which needs to be downloaded
    /**
     * Set fresh at the start of update() from the result of the local moves, then cleared when any
     * download fails, a move fails, the wait is interrupted or enqueueing throws.
     */
    private boolean mSuccess;
    private final Object mMonitorOnUpdate; // object to lock on while update() waits for downloads
    private boolean mMonitorOnUpdateNeedToWait; // whether update() should wait for the downloads
    // Variables to manage Notification.
    private PendingIntent mPendingIntent;
    private String mNotificationTitle;
    private String mUpdateSuccessText;
    private String mUpdateFailedText;
    private int mId;
    /**
     * The highest percentage reported so far; a progress notification is sent only when this value
     * increases.
     */
    private int mLastProgress = 0;
    /**
     * The sum of the expected sizes of files already moved into place; notifyProgress counts it
     * both as done and as part of the total.
     */
    private int mProcessedSize = 0;
    private boolean mAbortedPending = false;
    
    /**
     * 
     * @param name the language name
     * @param version the version of the language
     * @param downloadService : download service
     */
    public LanguageToDownload(String name, Version version,
            DownloadService downloadService) {
        this.mName = name;
        this.mVersion = version;

        this.mFilesToCopy = new CopyOnWriteArrayList<FileToMove>();
        this.mFilesToDownload = new CopyOnWriteArrayList<FileToDownload>();
        this.mEnqueuedFiles = new ConcurrentHashMap<Long, FileToDownload>();

        this.mSuccess = true;

        this.mMonitorOnUpdate = new Object();
        this.mMonitorOnUpdateNeedToWait = true;

        this.mDownloadService = downloadService;
    }

    /**
     * Define Variables/constants to customize notification
     * @param pendingIntent intent attached to the notification
     */
    public void setPendingIntent(PendingIntent pendingIntent){
        this.mPendingIntent = pendingIntent;
    }
    
    public void setNotificationTitle(String notificationTitle){
        this.mNotificationTitle = notificationTitle;
    }

    public void setUpdateSuccessText(String updateSuccessText){
        this.mUpdateSuccessText = updateSuccessText;
    }

    public void setUpdateFailedText(String updateFailedText){
        this.mUpdateFailedText = updateFailedText;
    }

    public void setId(int id){
        this.mId = id;
    }

    /**
     * The entries are copied into this object's own list, so later changes to the caller's list do
     * not affect it.
     */
    public void setFilesToCopy(List<FileToMove> filesToMove) {
        mFilesToCopy.clear();
        mFilesToCopy.addAll(filesToMove);
    }

    /**
     * Each source filename is parsed as the download URI, and a random file name under the
     * service's external storage becomes the download target; destination, md5 and size are
     * carried over unchanged.
     */
    public void setFilesToDownload(List<FileToMove> filesToDownload) {
        mFilesToDownload.clear();
        for (FileToMove fileToMove : filesToDownload) {
            Uri uri = Uri.parse(fileToMove.getSrcFilename());
            String localFilename = mDownloadService.getExternalStorage() + File.separator + Utils.getRandomFileName();
            FileToDownload fileToDownload = new FileToDownload(localFilename, fileToMove.getDestFilename(),
                    fileToMove.getMd5(), fileToMove.getSize(), uri);
            mFilesToDownload.add(fileToDownload);
        }
    }

    /**
     * If any local move fails, nothing is queued and false is returned at once.
     */
    public boolean update() {
        mSuccess = Utils.processLocalMove(mFilesToCopy);
        if (mSuccess && !mFilesToDownload.isEmpty()) {
            // Register for download progress before queuing so that no message is missed
            mDownloadService.registerProgressListener(this);
            try {
                for (FileToDownload fileToDownload : mFilesToDownload) {
                    // The queue's lock is held until the id is recorded, so that a download that
                    // completes at once is still found by LanguageUpdater.getLanguageForFileId.
                    synchronized (LanguageUpdater.ENQUEUED_LANGUAGES) {
                        final long id = mDownloadService.enqueue(this, fileToDownload);
                        if (!LanguageUpdater.isCancelled(this)) {
                            // Only track the request while the language update is not cancelled.
                            mEnqueuedFiles.put(id, fileToDownload);
                        }
                    }
                }
                // Waits until fileDownloadFinished notifies after the last enqueued file, or
                // abort() forces that notification; the wait is skipped when no file is left, as
                // that notification may already have come, or the language is already cancelled.
                synchronized(mMonitorOnUpdate) {
                    if (mMonitorOnUpdateNeedToWait && !mEnqueuedFiles.isEmpty() && !LanguageUpdater.isCancelled(this)) {
                        mMonitorOnUpdate.wait();
                    }
                    // Re-armed so that a later call to update() waits again.
                    mMonitorOnUpdateNeedToWait = true;
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException while waiting for download: " + e.toString());
                this.mSuccess = false;
            } catch (SecurityException e) {
                Log.d(TAG, "SecurityException while queuing for download: " + e.toString());
                this.mSuccess = false;
            }
            // Runs after normal completion and after either caught exception, so the listener
            // never stays registered past update().
            mDownloadService.unregisterProgressListener(this);
        }
        return mSuccess;
    }

    /**
     * Removes every tracked download from the service, then calls fileDownloadFinished with id -1
     * and success false; that marks failure, clears the map and notifies the monitor, so update()
     * returns false even when nothing was enqueued.
     */
    public void abort() {
        mAbortedPending = true;
        Set<Long> ids = mEnqueuedFiles.keySet();
        for (Long id : ids) {
            mDownloadService.remove(id);
        }
        // Force notify to our waiting monitors, as they would not be if no file were enqueued
        this.fileDownloadFinished(-1, false, "");
    }

    @Override
    public void fileDownloadFinished(long downloadId, boolean success, String localPath) {
        // get returns null for unknown ids, such as the -1 passed by abort(); then no file is
        // moved and only the success flag decides what follows. A file stays in the map until it
        // is in place, so update() is not woken while another file is still being moved.
        FileToDownload fileToDownload = mEnqueuedFiles.get(downloadId);
        if (fileToDownload != null && success) {
            // Rename the downloaded file with the temporary suffix
            File f = new File(fileToDownload.getSrcFilename());
            final File newFile = new File(fileToDownload.getSrcFilename() + Utils.TempoSuffix);
            f.renameTo(newFile);

            // The download may have been stored under a different filename than the original one.
            if (localPath != null && !localPath.equals("")) {
                // When value starts with "file://", remove it as processLocalMove
                // needs a valid file path.
                if (localPath.startsWith("file://")) {
                    final int prefixSize = "file://".length();
                    localPath = localPath.substring(prefixSize);
                }
                if (!fileToDownload.getSrcFilename().equals(localPath)) {
                    fileToDownload = new FileToDownload(localPath, fileToDownload.getDestFilename(), fileToDownload.getMd5(), fileToDownload.getSize(), fileToDownload.getUri());
                }
            }
            // The result of the move replaces the success reported by the service, so a failed
            // move fails the whole language.
            success = Utils.processLocalMove(fileToDownload);
            f.delete();
            // Adds the expected size, which progress callbacks may have updated.
            mProcessedSize += fileToDownload.getSize();
        }
        mDownloadService.remove(downloadId);
        if (success) {
            mEnqueuedFiles.remove(downloadId);
        } else {
            // Abort the failed language by removing all associated files from DownloadManager
            mSuccess = false;
            final Set<Long> ids = mEnqueuedFiles.keySet();
            mDownloadService.remove(downloadId);
            mEnqueuedFiles.remove(downloadId);
            for (Long id : ids) {
                mDownloadService.remove(id);
                mEnqueuedFiles.remove(id);
            }
        }
        // Reached on failure as well: the map has just been emptied, so update() is woken at once,
        // but the final 100% report is sent only when every file has succeeded.
        if (mEnqueuedFiles.size() == 0) {
            // No file left: report completion on success and wake up update()
            if (mSuccess) {
                mDownloadService.notifyProgress(mName, 100, mProcessedSize, mProcessedSize);
            }
            synchronized(mMonitorOnUpdate) {
                mMonitorOnUpdate.notify();
            }
        }
    }

    /**
     * Tells whether a download id belongs to this language, based on the ids still being tracked.
     */
    public boolean downloadsFile(Long downloadId) {
        return mEnqueuedFiles.containsKey(downloadId);
    }
    
    public String getName() {
        return mName;
    }

    public Version getVersion() {
        return mVersion;
    }
 
    @Override
    public void fileDownloadProgress(long downloadId, int currentSize, int totalSize) {
        final FileToDownload fileToDownload = mEnqueuedFiles.get(downloadId);
        if(fileToDownload != null) {
            if (totalSize != -1) {
                fileToDownload.setSize(totalSize);
            } else {
                if (currentSize > fileToDownload.getSize()) {
                    // Total size unknown: grow the expected size with the downloaded size
                    fileToDownload.setSize(currentSize);
                }
            }
            fileToDownload.setDownloadedSize(currentSize);

            notifyProgress();
        }
    }

    /**
     * Overall percentage = (processed + downloaded of pending) * 100 / (processed + expected of
     * pending); e.g. 300 processed plus one pending file expected at 700 with 200 downloaded gives
     * 500 * 100 / 1000 = 50; a zero total gives 0.
     */
    private void notifyProgress() {
        int totalSize = mProcessedSize;
        int currentSize = mProcessedSize;
        for (long downloadId : mEnqueuedFiles.keySet()) {
            final FileToDownload fileToDownload = mEnqueuedFiles.get(downloadId);
            if (fileToDownload != null) {
                totalSize += fileToDownload.getSize();
                currentSize += fileToDownload.getDownloadedSize();
            }
        }
        final int progress = totalSize == 0 ? 0 : (int) (currentSize * 100L / totalSize);
        if (progress > mLastProgress) {
            mLastProgress = progress;
            mDownloadService.notifyProgress(mName, progress, currentSize, totalSize);
        }
    }

    @Override
    public Set<Long> getEnqueuedFileIds() {
        return mEnqueuedFiles.keySet();
    }

    public PendingIntent getPendingIntent(){
        return mPendingIntent;
    }

    public String getNotificationTitle(){
        return mNotificationTitle;
    }

    public String getUpdateSuccessText(){
        return mUpdateSuccessText;
    }

    public String getUpdateFailedText(){
        return mUpdateFailedText;
    }

    public int getId(){
        return mId;
    }

    @Override
    public String toString() {
        return mName + "(" + mVersion + ")";
    }

    /**
     * Becomes true only in abort() and is never reset in this class.
     */
    public boolean hasBeenAborted() {
        return mAbortedPending;
    }
}
