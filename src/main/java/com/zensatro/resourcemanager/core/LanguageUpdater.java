/*
 * Plans and runs the download of one keyboard language's resource files, plus the shared "mul" and
 * "lib" directories when they are missing or outdated, and reports each outcome as a broadcast and
 * optionally a notification. update() decides whether work is needed, queues LanguageToDownload
 * entries in ENQUEUED_LANGUAGES and starts one thread per entry; runUpdate() splits the remote
 * file list into local copies and downloads; finalizeLanguageUpdate() checks the "checked" marker
 * files, cleans up and notifies. The user language waits on sMulAndLibDownloadLatch until both mul
 * and lib threads have finished. All running updates must agree on one remote version held in
 * sVersionLock. The sOnCancel receiver aborts queued entries and records them in languagesCanceled
 * so the later result reports a cancellation.
 */
package com.zensatro.resourcemanager.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zensatro.resourcemanager.DataStorageProvider;
import com.zensatro.resourcemanager.ResourceManagerIntent;
import com.zensatro.resourcemanager.ResourceManagerService;
import com.zensatro.resourcemanager.model.FileToMove;
import com.zensatro.resourcemanager.model.LocalConfig;
import com.zensatro.resourcemanager.model.ResFileInfo;
import com.zensatro.resourcemanager.model.VODBConfiguration;
import com.zensatro.resourcemanager.util.Utils;
import com.zensatro.resourcemanager.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class LanguageUpdater {

    /**
     * Registered by every constructor for the cancel-update action and shared by all instances.
     * The work runs on a new thread because abort() and the list scans may take time.
     */
    public static BroadcastReceiver sOnCancel = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    String langName = intent.getStringExtra("com.zensatro.resourcemanager.EXTRA_LANG");

                    // A language still in the service's waiting list has no download entry yet, so
                    // it is only removed from that list and reported with result -4 straight away.
                    if (!ResourceManagerService.getWaitForDownloadingLanguage().contains(langName)) {
                        synchronized (ENQUEUED_LANGUAGES) {
                            LanguageToDownload lang = null;
                            for (LanguageToDownload l : ENQUEUED_LANGUAGES) {
                                if (langName.equals(l.getName())) {
                                    lang = l;
                                    break;
                                }
                            }

                            // This return leaves run() entirely, so the cache clear at the end is
                            // skipped when the name is not queued.
                            if (lang == null) {
                                return;
                            }
                            // Only the mul/lib downloads are running besides this language: cancel them all
                            if (ENQUEUED_LANGUAGES.size() == sMulAndLibDownloadLatch.getCount() + 1) {
                                // Example: latch count 2 and three queued entries (this language,
                                // mul, lib) means nothing else needs mul/lib, so all three are
                                // aborted; with four entries another language still needs them and
                                // only this one is aborted.
                                for (LanguageToDownload l : ENQUEUED_LANGUAGES) {
                                    if (DBG) Log.i(TAG,"Keyboard " + l.getName() + " : update cancelled");
                                    // Recording the entry before the abort lets notifyAborted
                                    // report -4 instead of a generic failure when this download's
                                    // thread finishes.
                                    languagesCanceled.add(l);
                                    l.abort();
                                }
                            } else {
                                if (DBG) Log.i(TAG,"Keyboard " + lang.getName() + " : update cancelled");
                                languagesCanceled.add(lang);
                                lang.abort();
                            }
                        }
                    } else {
                        ResourceManagerService.removeFromWaitingDownloadList(langName);
                        Intent i = new Intent();
                        i.setAction("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_RESULT");
                        i.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_FAILURE_USER_CANCEL);
                        i.putExtra("com.zensatro.resourcemanager.EXTRA_LANG", langName);
                        context.sendBroadcast(i);
                    }
                    DataStorageProvider.clearCache();
                }
            }).start();
        }
    };

    private static final String TAG = LanguageUpdater.class.getSimpleName();
    private static final boolean DBG = false;

    private final Context mContext;
    private final RemoteSystemHelper mRemoteSystemHelper;
    private FileSystemHelper mFileSystemHelper;
    private final DownloadService mDownloadService;

    /**
     * The remote version every running update is tied to, and how many updates currently hold it;
     * the lock returns to null when the count drops back to zero.
     */
    private static Version sVersionLock;
    private static int sVersionLockCount = 0;

    /**
     * Next notification id; only user languages started through update() take one, and it grows by
     * one per request.
     */
    private static int sDownloadCount = 0;

    /**
     * Used by createCheckedFile: an old version directory is removed entirely when it lists
     * exactly this many entries after the old language is deleted.
     */
    private static final int DELETE_OLD_LANGUAGE_LIMIT = 3;

    /**
     * Iterations over this list still synchronize on it explicitly, since a synchronized list only
     * guards single calls.
     */
    static final List<LanguageToDownload> ENQUEUED_LANGUAGES = Collections
            .synchronizedList(new ArrayList<LanguageToDownload>());
    
    /**
     * Languages for which the user has called abort(). They need to be kept
     * somewhere to update the status of the aborted language and send the
     * broadcast result accordingly.
     */
    static List<LanguageToDownload> languagesCanceled;

    /**
     * Lets the finalization of a user language wait until the mul and lib
     * updates have finished.
     */
    static CountDownLatch sMulAndLibDownloadLatch = new CountDownLatch(0);

    /**
     * Number of live instances; finalize() unregisters the shared receiver once this drops to zero
     * or below.
     */
    private static int sRegisterReceiverCount = 0;

    /**
     * Each instance builds its own helpers but registers the same static receiver and counts
     * itself in sRegisterReceiverCount.
     */
    public LanguageUpdater(Context context) {
        super();
        mContext = context;
        mFileSystemHelper = new FileSystemHelper(mContext);
        mRemoteSystemHelper = new RemoteSystemHelper(mContext);
        mDownloadService = new DownloadService(context);
        sRegisterReceiverCount++;

        mContext.registerReceiver(sOnCancel, new IntentFilter(
                "com.zensatro.resourcemanager.ACTION_CANCEL_LANG_UPDATE"), ResourceManagerIntent.PERMISSION, null);

        if (languagesCanceled == null) {
            languagesCanceled = new CopyOnWriteArrayList<LanguageToDownload>();
        }
    }

    @Override
    public void finalize() {
        sRegisterReceiverCount--;
        if (sRegisterReceiverCount <= 0) {
            mContext.unregisterReceiver(sOnCancel);
        }
    }

    /**
     * Linear search under the list's lock; returns the first queued language whose downloadsFile
     * accepts the id, or null when none does.
     */
    public static LanguageToDownload getLanguageForFileId(long fileId) {
        synchronized (ENQUEUED_LANGUAGES) {
            for (LanguageToDownload language : ENQUEUED_LANGUAGES) {
                if (language.downloadsFile(fileId)) {
                    return language;
                }
            }
        }

        return null;
    }

    /**
     * Update of the language directory cannot be done :
     * <ul>
     * <li>if a parsing error indicated by the synchronize service prevent to
     * get the resFileInfo list of the language</li>
     * <li>if the language is not in the list of remote languages</li>
     * </ul>
     * 
     * @param language
     *            to test
     * @return
     */
    private boolean updateAvailableForLanguage(String language) {
        return !mRemoteSystemHelper.hasResourcesParserfailed()
                && mRemoteSystemHelper.getLangs().contains(language);
    }

    /**
     * Update of the language directory will only be done if the remote version
     * of the resources.txt is more recent than the local one.
     * 
     * @param language
     *            to test
     * @return
     */
    private boolean updateRequiredForLanguage(String language) {
        Version localLangDirVersion = mFileSystemHelper.getVersion(language);
        Version remoteLangDirVersion = mRemoteSystemHelper.getVersion();
        // A null local version means the language is not installed, so an update is always
        // required; otherwise only a strictly newer remote version triggers one.
        return localLangDirVersion == null
                || remoteLangDirVersion.compareTo(localLangDirVersion) > 0;
    }

    /**
     * Update of the mul & lib directories will only be done if no mul & lib
     * update is running and if the remote version of the resources.txt differs
     * from the local mul version, or if the local mul is in the preload path.
     * 
     * @return
     */
    private boolean libAndMulUpdateRequiredForLanguage(String language) {
        Version localMulVersion = mFileSystemHelper.getVersion("mul");
        Version remoteMulVersion = mRemoteSystemHelper.getVersion();
        // True only when no mul/lib update is running (latch at zero), and then when the local mul
        // is absent, differs from the remote version, or equals it but lives under the preload
        // path. The latch check stops a second request from starting duplicate mul/lib downloads.
        return sMulAndLibDownloadLatch.getCount() == 0
                && ((localMulVersion == null || !localMulVersion.equals(remoteMulVersion)) || (localMulVersion
                        .equals(remoteMulVersion) && libAndMulAreInPreloadPath()));
    }

    /**
     * Check if local version of mul is in preload path
     * 
     * @return true if local version of mul is in preload path, false
     *         if it is outside or if mul is null or if preload path is null.
     */
    private boolean libAndMulAreInPreloadPath() {
        // A plain substring test: any mul path containing the preload path string counts as
        // preloaded.
        boolean result = false;
        String mulPath = mFileSystemHelper.getPath("mul");
        if (mulPath != null) {
            String preloadedPath = LocalConfig.getPreloadPath();
            if (preloadedPath != null) {
                result = mulPath.contains(preloadedPath);
            }
        }

        return result;
    }

    /**
     * Returns true when the caller joins the version lock: the first caller fixes the lock to the
     * current remote version and later callers join only if the remote version is equal. A failed
     * resources parse always yields false.
     */
    private boolean isLanguageVersionLocked() {
        boolean lockFree = false;
        if (!mRemoteSystemHelper.hasResourcesParserfailed()) {
            Version version = mRemoteSystemHelper.getVersion();
            // The lock and its count are static, so every instance guards them with the class.
            synchronized (LanguageUpdater.class) {
                if (sVersionLock == null) {
                    sVersionLock = version;
                }
                if (version.equals(sVersionLock)) {
                    sVersionLockCount++;
                    lockFree = true;
                }
            }
        }
        return lockFree;
    }

    /**
     * When the count returns to zero the lock is cleared, so the next update may fix a different
     * remote version.
     */
    private void unlockVersion() {
        synchronized (LanguageUpdater.class) {
            sVersionLockCount--;
            if (sVersionLockCount == 0) {
                sVersionLock = null;
            }
        }
    }

    /**
     * Three outcomes: remote list unusable gives an aborted result, up-to-date gives result 0 with
     * no download, otherwise downloads start on background threads and this method returns at
     * once.
     */
    public void update(String language, PendingIntent pendingIntent,
            String notificationTitle, String updateSuccessText,
            String updateFailedText) {
        if (!updateAvailableForLanguage(language)) {
            notifyAborted(language);
            if(DBG) Log.i(TAG, language
                    + " keyboard language cannot be updated.");
        } else if (!updateRequiredForLanguage(language)) {
            notifyUpdate(language);
            if(DBG) Log.i(TAG, language
                    + " keyboard language already up-to-date.");
        } else {
            Version v = this.mRemoteSystemHelper.getVersion();
            LanguageToDownload dlLanguage = new LanguageToDownload(language, v,
                    mDownloadService);
            dlLanguage.setPendingIntent(pendingIntent);
            dlLanguage.setNotificationTitle(notificationTitle);
            dlLanguage.setUpdateSuccessText(updateSuccessText);
            dlLanguage.setUpdateFailedText(updateFailedText);
            // The id later becomes the notification id in createDownloadCompleteNotification.
            dlLanguage.setId(sDownloadCount);
            ENQUEUED_LANGUAGES.add(dlLanguage);
            sDownloadCount++;
            // The mul and lib entries are queued with the user language so the cancel receiver can
            // abort them together.
            if (libAndMulUpdateRequiredForLanguage(language)) {
                // Replaced before any thread starts so the user language's finalization awaits
                // both mul and lib; each of their finalizations counts it down once.
                sMulAndLibDownloadLatch = new CountDownLatch(2);
                LanguageToDownload mulLanguage = new LanguageToDownload("mul",
                        v, mDownloadService);

                ENQUEUED_LANGUAGES.add(mulLanguage);
                LanguageToDownload libLanguage = new LanguageToDownload("lib",
                        v, mDownloadService);

                ENQUEUED_LANGUAGES.add(libLanguage);
                runUpdateThread(mulLanguage);
                runUpdateThread(libLanguage);
            }
            runUpdateThread(dlLanguage);
        }
    }

    /**
     * One thread per language, since runUpdate and the latch wait block.
     */
    private void runUpdateThread(final LanguageToDownload language) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                runUpdate(language);
            }
        }).start();
    }

    /**
     * Builds two lists for the language: files whose local copy has the remote MD5 are copied, all
     * others are downloaded from the server, and then the language's files.txt is fetched. Every
     * path ends in finalizeLanguageUpdate, which releases the version lock and dequeues the entry.
     */
    private void runUpdate(LanguageToDownload language) {
        String langName = language.getName();
        boolean success;

        if (!isLanguageVersionLocked()) {
            if(DBG) Log.i(TAG, langName
                    + " keyboard is locked on another update.");
            finalizeLanguageUpdate(language, false);
            return;
        }
        Version version = this.mRemoteSystemHelper.getVersion();
        String versionDir = FileSystemHelper.getVersionDir(mContext,
                version);

        // Make the language dir accessible for other applications
        File langDir = new File(versionDir + File.separator + langName
                + File.separator);

        // The mkdir result is ignored; an existing directory is reused. The permission calls with
        // ownerOnly false make it traversable and readable by all users.
        langDir.mkdir();
        langDir.setExecutable(true, false);
        langDir.setReadable(true, false);
        String langVersionDir;
        ArrayList<FileToMove> filesToMoveLocally = new ArrayList<FileToMove>();
        ArrayList<FileToMove> filesToDownload = new ArrayList<FileToMove>();
        HashMap<String, ResFileInfo> localFileInfoList = this.mFileSystemHelper
                .getResFileInfos(langName);
        HashMap<String, ResFileInfo> remoteFileInfoList = this.mRemoteSystemHelper
                .getResFileInfos(langName);

        // Without a remote file list there is nothing to compare against, so the update fails.
        if (remoteFileInfoList == null) {
            finalizeLanguageUpdate(language, false);
            return;
        }
        // With no local list every remote file falls into the download branch.
        if (localFileInfoList == null) {
            localFileInfoList = new HashMap<String, ResFileInfo>();
        }
        String localFilePath = this.mFileSystemHelper.getPath(langName);
        langVersionDir = versionDir + File.separator + langName
                + File.separator;

        Set<String> filesKey = remoteFileInfoList.keySet();
        for (String key : filesKey) {
            String destFilePath = langVersionDir + key;
            // Keys that resolve outside the language directory, such as "../x", fail the whole
            // update before any file is copied or downloaded.
            if (!isInsideDirectory(langDir, destFilePath)) {
                if(DBG) Log.i(TAG, langName
                        + " keyboard : invalid file name " + key);
                finalizeLanguageUpdate(language, false);
                return;
            }
            ResFileInfo destFileInfo = remoteFileInfoList.get(key);
            ResFileInfo srcFileInfo = localFileInfoList.get(key);
            // Example: local "a.res" with the same MD5 as the remote entry is copied from the
            // current install path into the new version directory instead of downloaded.
            if (srcFileInfo != null
                    && srcFileInfo.getMd5().equals(destFileInfo.getMd5())) {
                String localSrcFilePath = localFilePath + File.separator + key;
                FileToMove fileToMoveLocally = new FileToMove(localSrcFilePath,
                        destFilePath, srcFileInfo);
                filesToMoveLocally.add(fileToMoveLocally);
            } else {
                String downloadSrcFilePath;
                if (langName.equals("lib")) {
                    // In the lib folder, files are stored per CPU ABI
                    downloadSrcFilePath = VODBConfiguration.getInstance() 
                            .getServerUrl() + version + File.separator 
                            + langName + File.separator + Build.CPU_ABI + File.separator + key;
                } else { 
                    // The URL is the configured server URL followed by the version, the language
                    // name and the file key; the lib branch above adds the device ABI before the
                    // key.
                    downloadSrcFilePath = VODBConfiguration.getInstance()
                            .getServerUrl() + version + File.separator
                            + langName + File.separator + key;
                }
                
                FileToMove fileToDownload = new FileToMove(downloadSrcFilePath,
                        destFilePath, destFileInfo);
                filesToDownload.add(fileToDownload);
            }
        }
        language.setFilesToCopy(filesToMoveLocally);
        language.setFilesToDownload(filesToDownload);
        // The language object performs the copies and downloads; its result decides whether
        // files.txt is fetched.
        success = language.update();

        if (success) {
            String filesTxtFileRemotePath = this.mRemoteSystemHelper
                    .getFilesTxtFilePath(langName);
            String filesTxtFileLocalPath = FileSystemHelper.getFilesTxtFileName(
                    versionDir, langName);

            // A failed files.txt download fails the whole language even when every resource file
            // arrived.
            success = RemoteSystemHelper.downloadToLocalFile(
                    filesTxtFileRemotePath, filesTxtFileLocalPath);
        }
        finalizeLanguageUpdate(language, success);
    }

    /**
     * The separator appended to the canonical directory stops a sibling prefix from matching: for
     * dir /v/fr, /v/fr2/a fails because it does not start with "/v/fr/". Any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, String path) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Names for which Utils.isSpecificLanguage holds write their marker and count down the latch
     * whatever the result. Every other language, on success, waits for the latch and then requires
     * a "checked" marker in the mul and lib folders of the same version. Afterwards it
     * broadcasts the result, releases the version lock, dequeues the entry and shows the
     * notification.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void finalizeLanguageUpdate(LanguageToDownload language,
            boolean success) {

        String languageName = language.getName();
        String localLanguagePath = FileSystemHelper.getVersionDir(mContext,
                language.getVersion()) + File.separator + languageName + File.separator;
        if (Utils.isSpecificLanguage(languageName)) {
            if (success) {
                success = createCheckedFile(localLanguagePath, languageName);
            }
            // Counted down even on failure, so a waiting user language is never blocked forever;
            // it then finds the marker missing.
            sMulAndLibDownloadLatch.countDown();
        } else if (success) {
            try {
                // An interruption is only logged; the checks below still run.
                sMulAndLibDownloadLatch.await();
            } catch (InterruptedException e) {
                if(DBG) Log.i(TAG,
                        languageName + " keyboard InterruptedException");
            }
            if (success) {

                String mulPath = FileSystemHelper.getVersionDir(mContext,
                        language.getVersion()) + File.separator
                        + "mul" + File.separator;
                String libPath = FileSystemHelper.getVersionDir(mContext,
                        language.getVersion()) + File.separator
                        + "lib" + File.separator;
                File mulCheckedFile = new File(mulPath + "checked");
                File libCheckedFile = new File(libPath + "checked");
                // A missing mul or lib folder fails like one without its marker, since a failed
                // mul or lib update deletes its folder.
                success = mulCheckedFile.exists() && libCheckedFile.exists();
                if (!success) {
                    if(DBG) Log.i(TAG, languageName
                            + "Error occurred while updating mul/lib keyboards : mul"
                            + mulCheckedFile.exists() + " & lib" + libCheckedFile.exists()
                            + " doesn't exist.");
                    // Both shared folders are deleted when either check fails, so the next request
                    // sees no local mul version and downloads both again.
                    Utils.deleteDir(mulPath);
                    Utils.deleteDir(libPath);
                }
            }

            if (success) {
                success = createCheckedFile(localLanguagePath, languageName);
            }
        }

        if (success) {
            notifyUpdate(languageName);
        } else {
            // Removes only this language's directory in the new version; the previous install is
            // touched only by createCheckedFile on success.
            Utils.deleteDir(localLanguagePath);
            notifyAborted(languageName);
        }

        if(DBG) Log.i(TAG, languageName + " keyboard unlocked and removed.");

        // Runs on every path, including when runUpdate gave up early.
        unlockVersion();
        ENQUEUED_LANGUAGES.remove(language);
        createDownloadCompleteNotification(language, success);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createDownloadCompleteNotification(LanguageToDownload language, boolean success)
    {

        String title = language.getNotificationTitle();
        String text;

        if (success) {
            text = language.getUpdateSuccessText();
        } else {
            text = language.getUpdateFailedText();
        }

        // No notification is shown unless both a title and the text for this outcome were set.
        if (title != null && text != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PendingIntent pendingIntent = language.getPendingIntent();

            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setAutoCancel(true);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentTitle(title);
            builder.setContentText(text);

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            // build() is used from Jelly Bean on and getNotification() before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                launchJellyBeanNotification(language, builder);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                launchHoneyCombNotification(language, builder);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void launchJellyBeanNotification(LanguageToDownload language, Notification.Builder builder) {
        NotificationManager n = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (n != null) {
            // Using the language's id keeps one notification per request; a later request replaces
            // none of the earlier ones.
            n.notify(language.getId(), builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void launchHoneyCombNotification(LanguageToDownload language, Notification.Builder builder) {
        NotificationManager n = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (n != null) {
            n.notify(language.getId(), builder.getNotification());
        }
    }

    /**
     * create file named "checked" when update is succeed.
     * 
     * @param localLanguagePath
     * @param languageName
     * @return
     */
    private boolean createCheckedFile(String localLanguagePath,
            String languageName) {
        // Only an IOException fails here; the boolean result of createNewFile is ignored, so an
        // existing marker still counts as success.
        boolean success = true;

        File f = new File(localLanguagePath + "checked");
        try {
            f.createNewFile();
            if(DBG) Log.i(TAG, languageName + " keyboard updated.");
        } catch (IOException e) {
            if(DBG) Log.i(TAG, languageName
                    + " keyboard update failed : IOException while creating check_file exception !");
            return false;
        }
        // For ordinary languages, the previously installed copy is deleted only if it lies under
        // the local path, so a preloaded copy is left alone.
        if (!Utils.isSpecificLanguage(languageName)) {
            String pathToDelete = mFileSystemHelper.getPath(languageName);
            if (pathToDelete != null
                    && pathToDelete.startsWith(LocalConfig
                            .getLocalPath(mContext))) {
                Utils.deleteDir(pathToDelete);
                // The parent is the old version directory. Example: after deleting the language it
                // lists the resources file, mul and lib, three entries, so all of them and the
                // directory itself are removed.
                String parentFolder = pathToDelete.substring(0,
                        pathToDelete.lastIndexOf(File.separator));
                File parentFolderFile = new File(parentFolder);
                String[] parentFiles = parentFolderFile.list();
                if (parentFiles != null
                        && parentFiles.length == DELETE_OLD_LANGUAGE_LIMIT) {

                    File res = new File(parentFolder + File.separator
                            + VODBConfiguration.getInstance()
                                    .getResourcesTxtName());
                    res.delete();
                    Utils.deleteDir(parentFolder + File.separator + "mul");
                    Utils.deleteDir(parentFolder + File.separator + "lib");
                    Utils.deleteDir(parentFolder);
                }
            }
            // Clear the FileSystemHelper cache
            mFileSystemHelper = new FileSystemHelper(mContext);
        }

        return success;
    }

    /**
     * Result 0 tells listeners the language is installed and current.
     */
    private void notifyUpdate(String language) {
        DataStorageProvider.clearCache();

        Intent intent = new Intent();
        intent.setAction("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_RESULT");
        intent.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_SUCCESS);
        intent.putExtra("com.zensatro.resourcemanager.EXTRA_LANG", language);
        mContext.sendBroadcast(intent);
    }

    /**
     * The result code is chosen in priority order: -4 if the language was cancelled, -3 if
     * external storage is removed, -2 if Utils.LocalPartitionFull is set, otherwise -1.
     */
    private void notifyAborted(String language) {
        DataStorageProvider.clearCache();

        Intent intent = new Intent();
        intent.setAction("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_RESULT");
        boolean languageCanceled = false;
        LanguageToDownload toRemove = null;
        for(LanguageToDownload lg : languagesCanceled)
        {
            if(lg.getName().equals(language))
            {
                languageCanceled = true;
                toRemove = lg;
                break;
            }
        }
        if (languageCanceled)
        {
            // The cancel record is consumed so a later failure of the same language is not
            // reported as a cancellation.
            languagesCanceled.remove(toRemove);
            intent.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_FAILURE_USER_CANCEL);
        } else if ("removed".equals(Environment.getExternalStorageState()))
        {
            intent.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_FAILURE_MEDIA_REMOVED);
        } else if (Utils.LocalPartitionFull)
        {
            intent.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_FAILURE_NO_SPACE_LEFT);
        } else {
            intent.putExtra("com.zensatro.resourcemanager.EXTRA_UPDATE_RESULT", ResourceManagerIntent.RESULT_FAILURE);
        }
        intent.putExtra("com.zensatro.resourcemanager.EXTRA_LANG", language);
        mContext.sendBroadcast(intent);
    }

    /**
     * Matches by the list's equals on the entry, unlike the overload below, which matches any
     * cancelled entry with the same name.
     */
    public static boolean isCancelled(final LanguageToDownload language)
    {
        return languagesCanceled.contains(language);
    }
    
    public static boolean isCancelled(final String language)
    {
        boolean languageCancel = false;
        for(LanguageToDownload lg : languagesCanceled)
        {
            if(lg.getName().equals(language))
            {
                languageCancel = true;
                break;
            }
        }

        return languageCancel;
    }

}
