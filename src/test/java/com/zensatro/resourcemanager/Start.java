/*
 * The start: Android would create the provider and start the service from the manifest, and a
 * client app would send the broadcasts. This class does both under Robolectric, against the
 * resource server stand-in serving stubs/server. It is not part of the test run:
 *   mvn test -Dtest=Start [-Dlang=fr_FR]
 */
package com.zensatro.resourcemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.zensatro.resourcemanager.stubs.ResourceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Runs as a single Robolectric test, so a whole update and delete can be followed in the printed
 * output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The last result broadcast for lang; waitForResult clears it and waits for a new one.
     */
    private Intent mResult;

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which getUrl then reports.
        ResourceServer server = new ResourceServer(new File(System.getProperty("sample.server")), 0);
        ResourceManagerConfig.setServer(server.getUrl());
        // Registers the provider under the authority the contract currently gives, as the manifest
        // would.
        Robolectric.setupContentProvider(DataStorageProvider.class, ResourceManagerContract.getAuthority());
        // The service is only created, not started, as in TestBase.startService.
        Robolectric.buildService(ResourceManagerService.class).create();
        // Storage is marked as mounted before any update is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        String lang = System.getProperty("lang", "en_US");

        print("version");
        print("updates");

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getStringExtra(ResourceManagerIntent.EXTRA_LANG);
                // The action without its common prefix, compared with the constant names below.
                String action = intent.getAction().substring(ResourceManagerIntent.PREFIX.length());
                if (action.equals("ACTION_UPDATE_LANG_PROGRESS")) {
                    System.out.println(action + " " + name + " " + intent.getIntExtra(ResourceManagerIntent.EXTRA_PROGRESS, 0) + "% "
                            + intent.getIntExtra(ResourceManagerIntent.EXTRA_PROGRESS_SIZE, 0) + "/"
                            + intent.getIntExtra(ResourceManagerIntent.EXTRA_TOTAL_SIZE, 0));
                } else {
                    // Any other action is a result, either update or delete, each with its own
                    // extra; 99 marks a missing extra.
                    String key = action.equals("ACTION_UPDATE_LANG_RESULT") ? ResourceManagerIntent.EXTRA_UPDATE_RESULT
                            : ResourceManagerIntent.EXTRA_DELETE_RESULT;
                    System.out.println(action + " " + name + " " + intent.getIntExtra(key, 99));
                    // Results for mul and lib are only printed; only the result for lang ends a
                    // wait.
                    if (lang.equals(name)) {
                        mResult = intent;
                    }
                }
            }
        }, TestBase.clientFilter());

        context.sendBroadcast(new Intent(ResourceManagerIntent.ACTION_UPDATE_LANG)
                .putExtra(ResourceManagerIntent.EXTRA_LANG, lang));
        waitForResult();

        print("langs");
        print("langs/" + lang);
        // Column 1 of the first mode row is the mode name, used to list that mode's resources.
        Cursor modes = query("langs/" + lang);
        if (modes.moveToFirst()) {
            print("langs/" + lang + "/" + modes.getString(1));
        }
        modes.close();
        print("engine");
        print("downloading");

        // The language is then deleted, and the list is printed again to show it gone.
        context.sendBroadcast(new Intent(ResourceManagerIntent.ACTION_DELETE_LANG)
                .putExtra(ResourceManagerIntent.EXTRA_LANG, lang));
        waitForResult();
        print("langs");
        // Stopped last, after the final query.
        server.stop();
    }

    private void waitForResult() {
        mResult = null;
        // Idles the main looper, so the receiver can run and set mResult.
        TestBase.waitFor(() -> mResult != null);
    }

    private static Cursor query(String path) {
        // Paths are appended to the contract's URI, so they follow the current authority.
        Uri uri = Uri.withAppendedPath(ResourceManagerContract.getContentURI(), path);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    private static void print(String path) {
        Cursor cursor = query(path);
        System.out.println("/" + path + ":");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder("  ");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Each column is printed as name=value.
                row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
            }
            System.out.println(row.toString().trim());
        }
        cursor.close();
    }
}
