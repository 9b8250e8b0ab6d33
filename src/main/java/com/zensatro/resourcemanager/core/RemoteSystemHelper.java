/*
 * Fetches the remote resources listing and per-language file listings, keeping a
 * ResourcesTxtParser built from either a fresh download or the latest local copy. The constructor
 * keeps the local parser unless an update is forced or the local copy is failed, outdated or
 * preloaded. In those cases it downloads through downloadToByteArray, which runs a
 * DownloadFileAsyncTask and blocks until it finishes. A successful download is parsed and written
 * under a versioned directory. A failed download falls back to the local copy and sets
 * fallBackResTxt, so getVersion retries later; the other queries return null while the parser is
 * failed.
 */
package com.zensatro.resourcemanager.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zensatro.resourcemanager.model.FilesTxtParser;
import com.zensatro.resourcemanager.model.ResFileInfo;
import com.zensatro.resourcemanager.model.ResourcesTxtParser;
import com.zensatro.resourcemanager.model.VODBConfiguration;
import com.zensatro.resourcemanager.util.Version;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class RemoteSystemHelper {

    private static final String TAG = RemoteSystemHelper.class.getSimpleName();

    private static final boolean DBG = false;

    private final Context mContext;
    private ResourcesTxtParser mResTxtParser;
    /**
     * True only after the constructor's download failed and the parser came from the local copy or
     * was marked failed; while it stays true, every getVersion call retries the download.
     */
    private boolean fallBackResTxt;

    public RemoteSystemHelper(Context context) {
        this(context, false);
    }

    public RemoteSystemHelper(Context context, boolean forceUpdate) {
        // get local path to the latest recognition resources (may be null if the VODBResourceManager
        // has not performed any resources update yet)
        String latestResourcesTxt = FileSystemHelper.getLatestResourcesTxtFileName(context);
        mContext = context;
        mResTxtParser = new ResourcesTxtParser(latestResourcesTxt);
        // A preloaded local copy is always refreshed from the server, even when it parses and is
        // current.
        if (forceUpdate || mResTxtParser.failed() || mResTxtParser.isOutdated() || FileSystemHelper.isPreloadedPath(latestResourcesTxt)) {
            byte[] data = downloadToByteArray(VODBConfiguration.getInstance().getLatestFileName());
            if (data != null) {
                initResourcesTxtParser(data);
            } else {
                // If no local listing name is found, the first parser is only marked failed, so
                // every query afterwards returns null until getVersion manages a download.
                latestResourcesTxt = FileSystemHelper.getLatestResourcesTxtFileName(context);
                if(latestResourcesTxt != null) {
                    mResTxtParser = new ResourcesTxtParser(latestResourcesTxt);
                } else {
                    mResTxtParser.setFailed(true);
                }
                // Set even when the local copy parses, so getVersion keeps trying for the remote
                // listing.
                fallBackResTxt = true;
            }
        } else {
            fallBackResTxt = false;
        }
    }

    private void initResourcesTxtParser(byte[] data) {
        // The new parser replaces the old one even when it fails, but the file is written and
        // fallBackResTxt cleared only when parsing succeeds.
        mResTxtParser = new ResourcesTxtParser(new ByteArrayInputStream(data));
        if (!mResTxtParser.failed()) {
            // create the parent directory of the new resources
            String resourcesTxt = FileSystemHelper.getResourcesTxtFileName(mContext, mResTxtParser.getVersion());
            File resourcesPath = new File(resourcesTxt);
            File resourcesDir = resourcesPath.getParentFile();
            if (!resourcesDir.exists()) {
                resourcesDir.mkdirs();
                String newDir = "";
                // For "/data/x/v/resources.txt" the split gives 5 parts ("", "data", "x", "v",
                // "resources.txt"); the loop builds "/", "/data/", "/data/x/", "/data/x/v/" and,
                // since i >= 2, changes only "/data/x/" and "/data/x/v/".
                String[] list = resourcesTxt.split(File.separator);
                for (int i = 0; i < list.length - 1 ; i++) { // -1 because the last term is the resources.txt file
                    newDir += list[i]+File.separator;
                    // make the last two directories of the path readable and traversable by everyone
                    if(i >= list.length - 3) {
                        File dir = new File(newDir);
                        // Passing false for ownerOnly grants the permission to all users, not just
                        // the owner.
                        dir.setExecutable(true, false);
                        dir.setReadable(true, false);
                    }
                }
            }
            // create the new resources.txt
            try {
                // Write failures are only printed; the flag below is still cleared because the
                // in-memory parser is valid.
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(resourcesPath));
                try {
                    stream.write(data);
                } finally {
                    stream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fallBackResTxt = false;
        }
    }

    public boolean hasResourcesParserfailed() {
        return mResTxtParser.failed();
    }

    public Set<String> getLangs() {
        return (!mResTxtParser.failed()) ? mResTxtParser.getLangs() : null;
    }

    /**
     * @param lang
     * @return md5 or null if invalid lang
     */
    public String getMd5(String lang) {
        return (!mResTxtParser.failed()) ? mResTxtParser.getMd5(lang) : null;
    }

    public Version getVersion() {
        // Each call may block on a network download while the constructor's fallback is in effect;
        // a success also rewrites the local copy.
        if(fallBackResTxt) {
            byte[] data = downloadToByteArray(VODBConfiguration.getInstance().getLatestFileName());
            if(data != null) initResourcesTxtParser(data);
        }
        return (!mResTxtParser.failed()) ? mResTxtParser.getVersion() : null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean downloadFile(final String path, final OutputStream outStream) {
        // A null, empty or "/" root URL means no server is set, so no task is started and the
        // download reports failure.
        if (VODBConfiguration.getInstance().getRootUrl() == null || VODBConfiguration.getInstance().getRootUrl().equals("") || VODBConfiguration.getInstance().getRootUrl().equals("/")) {
            return false;
        }
        boolean result = false;
        DownloadFileAsyncTask task = new DownloadFileAsyncTask(path, outStream);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread pool executor keeps this download from queuing behind other AsyncTasks on
            // the serial default executor used from Honeycomb on.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
        try {
            // get() blocks the calling thread until the task returns; an interrupt or a task
            // exception leaves result false.
            result = task.get();
        } catch (InterruptedException e) {
            Log.e(TAG, "!!!!! Exception during GET: " + e);
        } catch (ExecutionException e) {
            Log.e(TAG, "!!!!! Exception during GET: " + e);
        }            
        return result;
    }

    /**
     * GET file (from remote path) and store data in file (local path).
     * 
     * @param remotePath
     * @param localPath
     * @return true if value successfully retrieved, otherwise false
     */
    public static boolean downloadToLocalFile(String remotePath, String localPath) {
        File outFile = new File(localPath);
        File parentFile = outFile.getParentFile();
        if(!parentFile.exists()) {
            parentFile.mkdirs();
        }
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error accessing local file \"" + outFile + "\"");
        }
        // A local file that cannot be opened yields false before any network access.
        if (outStream == null) {
            return false;
        }
        boolean result = downloadFile(remotePath, outStream);
        try {
            outStream.close();
            // The saved file must also parse as a files listing, so any download not in that
            // format counts as failure; the file stays on disk either way.
            FilesTxtParser parser = new FilesTxtParser(localPath);
            result &= !parser.hasFailed();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * GET file (from remote path) and store data in a byte array.
     * 
     * @param remotePath
     * @return the data if successfully retrieved, otherwise null
     */
    public static byte[] downloadToByteArray(String remotePath) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole response is buffered in memory; on failure any partial bytes are discarded and
        // null is returned.
        if (downloadFile(remotePath, outStream)) {
            return outStream.toByteArray();
        }
        return null;
    }

    /**
     *
     * @param lang
     * @return the files listed on the server for this lang, or null if the lang is unknown
     * or the server could not be reached
     */
    public HashMap<String, ResFileInfo> getResFileInfos(String lang) {
        // Unknown languages return null without any network access.
        if (!mResTxtParser.getLangs().contains(lang)) {
            return null;
        }
        HashMap<String, ResFileInfo> result = new HashMap<String, ResFileInfo>();
        HttpURLConnection urlConnection = null;
        try {
            // The root URL and the relative listing path are joined with no separator added.
            URL url = new URL(VODBConfiguration.getInstance().getRootUrl() + getFilesTxtFilePath(lang));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            InputStream filesTxtInput = urlConnection.getInputStream();
            FilesTxtParser parser = new FilesTxtParser(filesTxtInput);
            // A listing that fails to parse gives an empty map, whereas network or permission
            // failures give null.
            if (!parser.hasFailed()) {
                for (String s : parser.getNames()) {
                    result.put(s,new ResFileInfo(s, parser.getMd5(s),parser.getSize(s)));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "> the target server failed to respond: " + e);
            result = null;
        } catch(NullPointerException e){
            Log.d(TAG, "server not yet set");
            result = null;
        } catch(SecurityException e) {
            Log.d(TAG, "security exception, user may have forbidden internet access");
            result = null;
        } finally {
            // Disconnecting in finally releases the connection on every path, including the
            // exception paths.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
    
    private void checkPermissionForDebug(String permission) {
        int res = mContext.checkCallingOrSelfPermission(permission);
        final boolean granted = (res == PackageManager.PERMISSION_GRANTED);
        Log.w(TAG,"..... check permission "+permission+" : "+granted);
    }

    public String getFilesTxtFilePath(String lang) {
        // The result is "<version>/<lang>/<files name>"; for "lib" the device's Build.CPU_ABI is
        // inserted after the language, and it is null when the parser failed.
        return (mResTxtParser.failed()) ? null : (lang.equals("lib")) ? mResTxtParser.getVersion() + "/" + lang + "/" + Build.CPU_ABI
                + "/" + VODBConfiguration.getInstance().getFilesTxt() : mResTxtParser.getVersion() + "/" + lang + "/"
                + VODBConfiguration.getInstance().getFilesTxt();
    }
}
