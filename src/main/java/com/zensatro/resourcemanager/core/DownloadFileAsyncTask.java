package com.zensatro.resourcemanager.core;

import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.resourcemanager.model.VODBConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * AsyncTask to download a file, given a short path of a remote file, and the stream to dump this file into
 * The first timeout is 1.5 seconds; if it times out, the download is retried with a 10 seconds timeout.
 */
public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private static final String TAG = DownloadFileAsyncTask.class.getSimpleName();

  private static final boolean DBG = false;

  private static final int MAX_BYTE_ARRAY_SIZE = 8 * 1024;

  private final String mRemotePath;
  private final OutputStream mOutputStream;

  public DownloadFileAsyncTask(String remotePath, OutputStream outputStream) {
    mRemotePath = remotePath;
    mOutputStream = outputStream;
  }

  private void process(HttpURLConnection conn, BufferedInputStream in, BufferedOutputStream out,
      final boolean isTimeoutExtended) throws IOException {
    // Open the connection
    final URL url = new URL(VODBConfiguration.getInstance().getRootUrl() + mRemotePath);

    conn = (HttpURLConnection) url.openConnection();
    try {
      conn.setConnectTimeout(isTimeoutExtended ? 10 * 1000 : 1500);
      conn.setReadTimeout(isTimeoutExtended ? 10 * 1000 : 1500);

      conn.connect();

      in = new BufferedInputStream(conn.getInputStream());
      // The file is gathered here and handed on whole, so that a retry after a timeout does
      // not follow the bytes of the first attempt.
      final ByteArrayOutputStream file = new ByteArrayOutputStream();
      out = new BufferedOutputStream(file);

      final byte[] buf = new byte[MAX_BYTE_ARRAY_SIZE];
      while (true) {
        final int read = in.read(buf);
        if (read == -1) {
          break;
        }
        out.write(buf, 0, read);
      }
      out.flush();
      file.writeTo(mOutputStream);
    } finally {
      // conn and in are this call's own copies, so they are released here
      if (in != null) {
        in.close();
      }
      conn.disconnect();
    }
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    boolean failed = false;
    HttpURLConnection conn = null;
    BufferedInputStream in = null;

    try {
      /**
       * The first call to server expires after 1.5 seconds. The exception catch allows to retry same call with a 10 seconds timeout
       */
      try {
        process(conn, in, null , false);
      } catch (NullPointerException exception) {
        Log.i(TAG, "no server set");
        failed = true;
      } catch (SocketTimeoutException exception) {
        /**
         * We have a timeout, then we extend the timeout delay to 10 seconds
         */
        try {
          process(conn, in, null, true);          
        } catch (IOException inException) {
          inException.printStackTrace();
          failed = true;
        }
      } catch (IOException exception) {
        Log.e(TAG, "No connection right now or file not found", exception);
        failed = true;
        
      }
    } finally {
      if (conn != null) {
      conn.disconnect();
      }
    }

    return !failed;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
  }

}
