/*
 * Wraps Android's DownloadManager for language file downloads. The first instance fills the static
 * state that all instances share: a user-agent string, the public Downloads directory, the
 * DownloadManager, a completion receiver registered on the application context, and a
 * ProgressMonitor running on its own thread. enqueue hands each file to DownloadManager and
 * returns the id that onComplete later receives. onComplete maps that id back to its
 * LanguageToDownload through LanguageUpdater and reports the outcome on a new thread.
 * notifyProgress broadcasts progress to other receivers, and the listener methods pass languages
 * to the shared monitor.
 */
package com.zensatro.resourcemanager.core;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zensatro.resourcemanager.BuildVersion;
import com.zensatro.resourcemanager.model.FileToDownload;
import com.zensatro.resourcemanager.util.Md5Builder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DownloadService {

  private static boolean DBG = false;
  private static final String TAG = DownloadService.class.getSimpleName();

  private static ProgressMonitor sProgressMonitor;
  private static DownloadManager sDownloadManager;

  private static String userAgent;
  private static String macAddressEncoded = null;
  private final Context mContext;
  private static File sExternalStorage;

  /**
   * Runs for every DownloadManager completion broadcast in the process, including downloads this
   * code did not start; an id that LanguageUpdater does not map to a language is ignored.
   */
  public BroadcastReceiver onComplete = new BroadcastReceiver() {
    public void onReceive(Context ctxt, Intent intent) {
      Long fileId = (Long) intent.getSerializableExtra(DownloadManager.EXTRA_DOWNLOAD_ID);
      if (DBG)
        Log.i(TAG, "> onReceive -download complete- " + fileId);
      LanguageToDownload language = LanguageUpdater.getLanguageForFileId(fileId);
      if (language == null) {
        if (DBG)
          Log.i(TAG, "> onReceive -download complete- " + fileId + " stop processing");
        return;
      }

      String dispName = null;

      // The name is fetched only for debug logging.
      if (DBG) {
        dispName = language.getName();
      }

      // is download successful ?
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(fileId);
      Cursor c = sDownloadManager.query(query);
      // An empty cursor, for example when the download has already been removed, leads to no
      // report at all.
      if (c.moveToFirst()) {
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = c.getInt(columnIndex);
        if (status == DownloadManager.STATUS_FAILED) {
          if (DBG) {
            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(columnReason);
            Log.d(TAG, ">>> Download FAILED in " + dispName + ", reason " + reason);
          }
          // The outcome is reported on a new thread so that fileDownloadFinished does not run
          // inside onReceive; a failure passes an empty file name.
          new Thread(new Runnable() {
            public void run() {
              language.fileDownloadFinished(fileId, false, "");
            }
          }).start();
        } else if (status == DownloadManager.STATUS_PAUSED) {
          // Paused, pending and running states are only logged, and the language is told nothing
          // for them.
          if (DBG)
            Log.d(TAG, ">>> Download PAUSED in " + dispName);
        } else if (status == DownloadManager.STATUS_PENDING) {
          if (DBG)
            Log.d(TAG, ">>> Download PENDING in " + dispName);
        } else if (status == DownloadManager.STATUS_RUNNING) {
          if (DBG)
            Log.d(TAG, ">>> Download RUNNING in " + dispName);
        } else {
          // any other status is handled as a successful download
          int columnFilename = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
          // COLUMN_LOCAL_URI holds a URI string for the downloaded file, and that string is passed
          // on as the file name.
          final String filename = c.getString(columnFilename);
          if (DBG) {
            Log.d(TAG, ">>> Download SUCCESSFUL in " + dispName + " " + filename);
          }
          new Thread(new Runnable() {
            public void run() {
              language.fileDownloadFinished(fileId, true, filename);
            }
          }).start();
          
        }
      }
      // Closed on every path that ran the query; the early return above happens before any cursor
      // exists.
      c.close();
    }
  };

  /**
   * Numbers requests for the user agent; the pre-increment in enqueue makes the first request 1.
   */
  private static int sRequestCount = 0;

  public DownloadService(Context context) {
    mContext = context;

    // The user agent is built once, with macAddressEncoded as the marker. In the random-identifier
    // branch it stays null, so each later construction tries the Wi-Fi lookup again.
    if (macAddressEncoded == null) {
      try {
        WifiManager wifiMgr = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
        String macAddress = wifiMgr.getConnectionInfo().getMacAddress();

        // The value from Md5Builder stands in for the raw hardware address string. A null
        // connection info or address string throws here, and the code falls through to the
        // random-identifier branch.
        macAddressEncoded = Md5Builder.getMd5(new ByteArrayInputStream(macAddress.getBytes()));
        userAgent = macAddressEncoded + ":" + "RM-Version:" + BuildVersion.VersionName + "." + BuildVersion.VersionCode
            + ":" + Build.DEVICE + ":" + Build.ID + ":" + Build.MANUFACTURER + ":" + Build.MODEL
            + ":" + Build.PRODUCT + ":" + "sdk:" + Build.VERSION.SDK_INT + ":" + "request:";
      } catch (NoSuchAlgorithmException e) {
        // These two failures are only printed and leave userAgent without a value.
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        // Wifi information unavailable: use a random identifier instead
        userAgent = "GSMOnly" + UUID.randomUUID().toString().substring(0, 8) + ":"
            + "RM-Version:" + BuildVersion.VersionName + "." + BuildVersion.VersionCode + ":" + Build.DEVICE + ":"
            + Build.ID + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.PRODUCT + ":"
            + "sdk:" + Build.VERSION.SDK_INT + ":" + "request:";

      }

    }

    // Resolved and created once and then shared; getExternalStorage returns this same directory.
    if (sExternalStorage == null) {
      sExternalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      sExternalStorage.mkdirs();
    }

    // sDownloadManager serves as the marker for one-time setup, so the receiver registration and
    // the monitor thread happen only for the first instance.
    if (sDownloadManager == null) {

      sDownloadManager = (DownloadManager) mContext
          .getSystemService(Context.DOWNLOAD_SERVICE);
      if (DBG)
        Log.i(TAG, "> register downloadManager -> OK");

      // One receiver serves every instance, since it finds each file's language through
      // LanguageUpdater; it is registered once, for the whole application.
      mContext.getApplicationContext().registerReceiver(onComplete, new IntentFilter(
          DownloadManager.ACTION_DOWNLOAD_COMPLETE));

      // The ProgressMonitor runs on its own thread with the same DownloadManager;
      // registerProgressListener and unregisterProgressListener depend on it having been created
      // here.
      sProgressMonitor = new ProgressMonitor(sDownloadManager);
      new Thread(sProgressMonitor).start();

    } else {

      if (DBG)
        Log.i(TAG, "> register downloadManager -> OK");
    }
  }

  /**
   * Called by the garbage collector to unregister from this instance's context. Instances after
   * the first never registered their own onComplete, so for them unregisterReceiver throws
   * IllegalArgumentException, which is caught.
   */
  public void finalize() {
    try {
      mContext.unregisterReceiver(onComplete);
    } catch (IllegalArgumentException e) {
      if (DBG)
        Log.d(TAG, "Cannot unregister onComplete receiver");
    }
  }

  public File getExternalStorage() {
    return sExternalStorage;
  }

  /**
   * Both listener methods forward to the monitor started by the first instance.
   */
  public void registerProgressListener(LanguageToDownload l) {
    sProgressMonitor.registerProgressListener(l);
  }

  public void unregisterProgressListener(LanguageToDownload l) {
    sProgressMonitor.unregisterProgressListener(l);
  }

  /**
   * Register a downloadManager request to android framework with a user-agent containing
   * the encoded mac address and the library version.
   * 
   * @param language
   *          the language the file belongs to
   * @param file
   *          the file to download
   * @return an id related to this download request which can be tracked to identify onProgress
   *         response
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public long enqueue(LanguageToDownload language, FileToDownload file) {
    if (DBG) {
      Log.i(TAG, "> startFileDownload");
      Log.i(TAG, file.toString());
    }
    // The destination is a file URI built from the source file name, so DownloadManager writes
    // directly to that path.
    File tempFile = new File(file.getSrcFilename());
    Uri tempUri = Uri.fromFile(tempFile);

    // Each request gets a user agent ending in a fresh count. Because userAgent ends in
    // ':request:', the first call sends '...:request:1' and the next '...:request:2'. Downloads
    // stay out of the Downloads UI and are typed as generic binary data.
    DownloadManager.Request request = new DownloadManager.Request(file.getUri())
        .setVisibleInDownloadsUi(false)
        .setMimeType("application/octet-stream")
        .addRequestHeader("user-agent", userAgent + (++sRequestCount))
        .setDestinationUri(tempUri);

    // With a notification title, the system notification shows it; without one, the notification
    // is hidden on Honeycomb and later.
    String title = language.getNotificationTitle();
    if (title != null) {
      request.setTitle(title);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
      }
    }

    // The returned id is what onComplete later receives as EXTRA_DOWNLOAD_ID.
    return sDownloadManager.enqueue(request);

  }

  /**
   * Remove a file download from the download manager; an id of -1 is ignored.
   * 
   * @param downloadId the download id
   * @return the number of downloads removed
   */
  public int remove(long downloadId) {
    int ret = 0;

    // For -1 the method returns 0 without calling DownloadManager.
    if (downloadId != -1) {
      ret = sDownloadManager.remove(downloadId);
    }

    return ret;

  }

  /**
   * Broadcasts ACTION_UPDATE_LANG_PROGRESS through this instance's context. The intent carries the
   * language, the progress value (which the debug log prints out of 100) and the two sizes.
   */
  public void notifyProgress(String language, int progress, int progressSize, int totalSize) {
    if (DBG)
      Log.d(TAG, "DownloadProgress of " + language + " " + progress + "/100 (" + totalSize + ")");
    // notify the registered broadcast Receivers
    Intent i = new Intent();
    i.setAction("com.zensatro.resourcemanager.ACTION_UPDATE_LANG_PROGRESS");
    i.putExtra("com.zensatro.resourcemanager.EXTRA_LANG", language);
    i.putExtra("com.zensatro.resourcemanager.EXTRA_PROGRESS", progress);
    i.putExtra("com.zensatro.resourcemanager.EXTRA_PROGRESS_SIZE", progressSize);
    i.putExtra("com.zensatro.resourcemanager.EXTRA_TOTAL_SIZE", totalSize);
    mContext.sendBroadcast(i);
  }
}
