/*
 * Drives the service as a client app would. Before each test it starts the service; the test then
 * sends update, cancel and delete broadcasts and waits for the result broadcasts gathered by
 * TestBase. Closing gate holds every resource file request at the server, and the count in
 * fileRequests tells how many have reached it, so a test can act while updates are still running.
 * The tests check which files end up under the local path, progress and notification output, that
 * a fourth language waits while three download, and that failed or cancelled updates leave no
 * language folder.
 */
package com.zensatro.resourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.zensatro.resourcemanager.core.LanguageToDownload;
import com.zensatro.resourcemanager.core.LanguageUpdater;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ServiceTest extends TestBase {

    private static final String UPDATE = ResourceManagerIntent.ACTION_UPDATE_LANG;
    private static final String CANCEL = ResourceManagerIntent.ACTION_CANCEL_LANG_UPDATE;
    private static final String DELETE = ResourceManagerIntent.ACTION_DELETE_LANG;

    @Before
    public void start() {
        // Each test gets a freshly created service, with a client receiver registered after it.
        startService();
    }

    @Test
    public void updateInstallsLanguageWithMulAndLib() {
        // The title and the success and failure texts feed the notification checked below.
        context.sendBroadcast(new Intent(UPDATE).putExtra(ResourceManagerIntent.EXTRA_LANG, "en_US")
                .putExtra(ResourceManagerIntent.EXTRA_NOTIFICATION_TITLE, "Languages")
                .putExtra(ResourceManagerIntent.EXTRA_UPDATE_SUCCESS_TEXT, "en_US ready")
                .putExtra(ResourceManagerIntent.EXTRA_UPDATE_FAILED_TEXT, "en_US failed"));

        // A single update of en_US also yields results for mul and lib, each of them 0.
        assertEquals(0, updateResult("en_US"));
        assertEquals(0, updateResult("mul"));
        assertEquals(0, updateResult("lib"));
        // Each part lands under the version folder 1.1 with its own checked marker.
        for (String file : new String[] {"en_US/en_US.lang", "en_US/en_US-ak.res", "en_US/en_US-cur.res",
                "en_US/files.txt", "en_US/checked", "mul/mul-lm.res", "mul/checked", "lib/libengine.so", "lib/checked"}) {
            assertTrue(file, new File(local, "1.1/" + file).exists());
        }
        boolean progress = false;
        // Some progress broadcast, not necessarily the last one, has to reach 100.
        for (Intent intent : received) {
            progress |= intent.getAction().equals(ResourceManagerIntent.ACTION_UPDATE_LANG_PROGRESS)
                    && intent.getIntExtra(ResourceManagerIntent.EXTRA_PROGRESS, 0) == 100;
        }
        assertTrue(progress);

        NotificationManager notifications = (NotificationManager) context.getSystemService(NotificationManager.class);
        // The notification may be posted after the result broadcast, so the test waits for it.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Languages", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("en_US ready", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void progressCountsLargeFiles() {
        // The gate is closed, so every file request blocks at the server and the update stays
        // running.
        gate = new CountDownLatch(1);
        send(UPDATE, "en_US");
        // Five held requests: three en_US files, plus one each for mul and lib.
        waitFor(() -> fileRequests.availablePermits() == 5);
        final LanguageToDownload[] en = new LanguageToDownload[1];
        final long[] id = new long[1];
        waitFor(() -> {
            // Looks for en_US among the download ids 0 to 4, one for each held request.
            for (id[0] = 0; id[0] < 5; id[0]++) {
                en[0] = LanguageUpdater.getLanguageForFileId(id[0]);
                if (en[0] != null && en[0].getName().equals("en_US")) {
                    return true;
                }
            }
            return false;
        });
        // 25 of 30 MB: 2,500,000,000 passes the largest int.
        en[0].fileDownloadProgress(id[0], 25000000, 30000000);
        waitFor(() -> received.stream().anyMatch(intent -> "en_US".equals(intent.getStringExtra(ResourceManagerIntent.EXTRA_LANG))
                && intent.getIntExtra(ResourceManagerIntent.EXTRA_PROGRESS, 0) == 83));
        // Opens the gate, so the held downloads finish and the update ends with 0.
        gate.countDown();
        assertEquals(0, updateResult("en_US"));
    }

    @Test
    public void cancelStopsARunningUpdate() {
        gate = new CountDownLatch(1);
        send(UPDATE, "en_US");
        // en_US has three files, mul and lib one each.
        waitFor(() -> fileRequests.availablePermits() == 5);
        // Sent while all file requests are held, so no file has arrived yet.
        send(CANCEL, "en_US");

        // Cancelling en_US also cancels mul and lib, which were fetched for it; each of them
        // reports -4.
        assertEquals(-4, updateResult("en_US"));
        assertEquals(-4, updateResult("mul"));
        assertEquals(-4, updateResult("lib"));
        // The partly created language folder is removed.
        assertFalse(new File(local, "1.1/en_US").exists());
    }

    @Test
    public void fourthRequestWaitsIsListedAndCanBeCancelled() throws Exception {
        File tree = sampleCopy();
        for (String lang : new String[] {"de_DE", "it_IT"}) {
            // de_DE and it_IT are copies of fr_FR in the served tree, and each is appended to
            // latest.txt so the server offers it.
            copy(new File(tree, "1.1/fr_FR"), new File(tree, "1.1/" + lang));
            write(new File(tree, "latest.txt"), lang + "\tx\n", true);
        }
        serve(tree);
        gate = new CountDownLatch(1);
        for (String lang : new String[] {"en_US", "fr_FR", "de_DE", "it_IT"}) {
            send(UPDATE, lang);
        }
        // en_US three files, fr_FR and de_DE two each, mul and lib one each.
        waitFor(() -> fileRequests.availablePermits() == 9);
        // Queried while three languages hold their requests and it_IT has none yet.
        List<String> downloading = withoutIds(rows("downloading"));
        // The waiting language comes last, with the version being downloaded.
        assertEquals("it_IT,1.1", downloading.remove(3));
        Collections.sort(downloading);
        assertEquals(Arrays.asList("de_DE,1.1", "en_US,1.1", "fr_FR,1.1"), downloading);

        // Cancelling the waiting language ends it with -4 and drops it from the downloading rows,
        // leaving the three that are running.
        send(CANCEL, "it_IT");
        assertEquals(-4, updateResult("it_IT"));
        assertEquals(3, rows("downloading").size());

        // Opening the gate lets the three running languages, mul and lib finish with 0.
        gate.countDown();
        for (String lang : new String[] {"en_US", "fr_FR", "de_DE", "mul", "lib"}) {
            assertEquals(lang, 0, updateResult(lang));
        }
        // it_IT never gets a folder, since it was cancelled before it started.
        assertFalse(new File(local, "1.1/it_IT").exists());
    }

    @Test
    public void failedLibFailsTheLanguage() throws Exception {
        File tree = sampleCopy();
        // Rewrites latest.txt so that it names en_US and mul but not lib.
        write(new File(tree, "latest.txt"), "1.1\n7\nen_US\tx\nmul\tx\n", false);
        serve(tree);
        gate = new CountDownLatch(1);
        send(UPDATE, "en_US");
        // lib fails and deletes its folder before en_US has its files.
        assertEquals(-1, updateResult("lib"));
        gate.countDown();
        assertEquals(0, updateResult("mul"));
        // en_US ends with -1 once lib has failed, even after its own files are let through.
        assertEquals(-1, updateResult("en_US"));
        assertFalse(new File(local, "1.1/en_US").exists());
    }

    @Test
    public void receiversTakePermittedAppsAndDownloadsHaveOne() {
        gate = new CountDownLatch(1);
        // en_US stays running at the gate while the receivers are inspected.
        send(UPDATE, "en_US");
        // xx is not offered and fails at once, giving a second update request on the same service.
        send(UPDATE, "xx");
        assertEquals(-1, updateResult("xx"));
        Map<BroadcastReceiver, String> permissions = new HashMap<BroadcastReceiver, String>();
        int downloadReceivers = 0;
        // Goes over every receiver registered in the application, both the service's and the
        // test's own.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Selects the service's own classes, its inner classes included through the name
            // prefix, and the cancel receiver.
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(ResourceManagerService.class.getName())
                    || wrapper.getBroadcastReceiver() == LanguageUpdater.sOnCancel) {
                permissions.put(wrapper.getBroadcastReceiver(), wrapper.broadcastPermission);
            }
            // Counts every filter for finished downloads, whoever registered it.
            downloadReceivers += wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ? 1 : 0;
        }
        // The service's update, result and delete receivers, and the cancel one.
        assertEquals(4, permissions.size());
        // Every selected receiver requires the same permission, so only apps holding it can send
        // to them.
        assertEquals(Collections.singleton(ResourceManagerIntent.PERMISSION), new HashSet<String>(permissions.values()));
        // Two update requests still leave a single receiver for finished downloads.
        assertEquals(1, downloadReceivers);

        gate.countDown();
        assertEquals(0, updateResult("en_US"));
    }

    @Test
    public void deleteRemovesAnInstalledLanguage() throws Exception {
        File folder = install("1.1", "en_US");
        send(DELETE, "en_US");
        // The delete result is read from the delete extra, not the update one.
        assertEquals(0, result(ResourceManagerIntent.ACTION_DELETE_LANG_RESULT, "en_US"));
        assertFalse(folder.exists());
        // After the delete, the provider lists no language.
        assertEquals(Collections.emptyList(), rows("langs"));
    }

    @Test
    public void deleteOfAnUnknownLanguageFails() {
        send(DELETE, "xx");
        // A language that is not installed gives -1.
        assertEquals(-1, result(ResourceManagerIntent.ACTION_DELETE_LANG_RESULT, "xx"));
    }

    @Test
    public void updateOfALanguageTheServerDoesNotOfferFails() {
        send(UPDATE, "xx");
        // A language missing from the server listing gives -1.
        assertEquals(-1, updateResult("xx"));
    }

    @Test
    public void updateOfACurrentLanguageDownloadsNothing() throws Exception {
        install("1.1", "en_US");
        send(UPDATE, "en_US");
        assertEquals(0, updateResult("en_US"));
        // The installed version already matches the server's 1.1, so the result is 0 and no
        // resource file request reaches the server.
        assertEquals(0, fileRequests.availablePermits());
    }

    /** Serves the changed tree and shows that en_US fails and leaves no folder, while mul and lib install. */
    private void assertEnUsUpdateFails(File tree) throws Exception {
        serve(tree);
        send(UPDATE, "en_US");
        assertEquals(-1, updateResult("en_US"));
        // mul and lib still install, so only en_US's own files fail.
        assertEquals(0, updateResult("mul"));
        assertEquals(0, updateResult("lib"));
        assertFalse(new File(local, "1.1/en_US").exists());
    }

    @Test
    public void md5MismatchFailsAndRemovesTheFolder() throws Exception {
        File tree = sampleCopy();
        // Changes the file's content but not its row in files.txt, so the md5 no longer matches.
        write(new File(tree, "1.1/en_US/en_US-ak.res"), "changed\n", false);
        assertEnUsUpdateFails(tree);
    }

    @Test
    public void fileNameLeavingTheLanguageFolderFails() throws Exception {
        File tree = sampleCopy();
        // Appends a row whose name climbs out of the language folder to 1.1/x.
        write(new File(tree, "1.1/en_US/files.txt"), "../x\t0123\t3\n", true);
        // Gives the server a 3-byte file at that path, so a request for it can be answered.
        write(new File(tree, "1.1/x"), "abc", false);
        assertEnUsUpdateFails(tree);
        // Nothing is written outside the language folder under the local path.
        assertFalse(new File(local, "1.1/x").exists());
    }
}
