/*
 * What every test shares: a local path of its own, the provider as the manifest declares it, the
 * sample server tree (or a changed copy) served on 127.0.0.1, and the service with a client's
 * receiver for its broadcasts. Resource file requests can be held at a gate, so that updates stay
 * running while a test looks at them.
 */
package com.zensatro.resourcemanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zensatro.resourcemanager.core.DownloadService;
import com.zensatro.resourcemanager.stubs.ResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Every subclass test runs under Robolectric, with the setup and teardown below around it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    /**
     * Taken from the sample.server system property; if it is unset, new File(null) throws and the
     * class cannot load.
     */
    static final File SAMPLE = new File(System.getProperty("sample.server"));
    /**
     * The authority the provider is registered under by default; tearDownManager puts it back
     * after tests that change it.
     */
    static final String AUTHORITY = "com.zensatro.resourcemanager";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context context;
    File local;
    /** Resource file requests that reached the server. */
    final Semaphore fileRequests = new Semaphore(0);
    /** Closed, it holds resource file requests until it opens. */
    CountDownLatch gate = new CountDownLatch(0);
    /**
     * A copy-on-write list, so a loop over it sees a snapshot and is not broken when the receiver
     * adds more.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    private HttpServer mServer;

    @Before
    public void setUpManager() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Each test has an application of its own, as a new process would.
        ReflectionHelpers.setStaticField(DownloadService.class, "sDownloadManager", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        local = tmp.newFolder("VODB");
        // The local path is given with a trailing separator.
        ResourceManagerConfig.setLocalPath(local.getPath() + File.separator);
        // Preloaded packs stay off unless a test sets a folder of its own.
        ResourceManagerConfig.setPreloadPath(null);
        ResourceManagerConfig.enablePreloadPathUsage(false);
        // Starts the sample server and points the manager at it before the provider is set up.
        serve(SAMPLE);
        Robolectric.setupContentProvider(DataStorageProvider.class, AUTHORITY);
    }

    @After
    public void tearDownManager() {
        // Opens the gate first, so server threads still held at it can return before the server
        // stops.
        gate.countDown();
        mServer.stop(0);
        // Restores the default authority for tests that switched it.
        ResourceManagerConfig.setAuthority(AUTHORITY);
    }

    void serve(File tree) throws IOException {
        final HttpHandler files = ResourceServer.handler(tree);
        serve(exchange -> {
            // Paths ending in .txt are listings and pass at once; any other request is a resource
            // file, counted and then held until the gate opens.
            if (!exchange.getRequestURI().getPath().endsWith(".txt")) {
                fileRequests.release();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and serves the request anyway.
                    Thread.currentThread().interrupt();
                }
            }
            files.handle(exchange);
        });
    }

    /** Serves every request with handler, in place of the server before. */
    void serve(HttpHandler handler) throws IOException {
        // Only one server runs at a time; the previous one is stopped with no delay.
        if (mServer != null) {
            mServer.stop(0);
        }
        // Port 0 on the loopback address picks a free port for each server.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread per request, so requests held at the gate do not block the listings served
        // meanwhile.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", handler);
        mServer.start();
        // The manager is pointed at the new port, so later calls reach this server.
        ResourceManagerConfig.setServer("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    /** A copy of the sample tree that a test may change before serving it. */
    File sampleCopy() throws IOException {
        // newFolder fails if the folder already exists, so a test can take only one copy.
        File copy = tmp.newFolder("server");
        copy(SAMPLE, copy);
        return copy;
    }

    static void copy(File from, File to) throws IOException {
        // Files.walk visits a folder before its contents, so directories exist before files are
        // copied into them.
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                // The start folder itself maps onto to, and everything below keeps its relative
                // path.
                Path target = to.toPath().resolve(from.toPath().relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy does not overwrite, so copying onto an existing file throws.
                    Files.copy(source, target);
                }
            }
        }
    }

    static void write(File file, String text, boolean append) throws IOException {
        // Parent folders are created first, so a file can be written at any depth.
        file.getParentFile().mkdirs();
        // With append, the text is added at the end; otherwise the file is replaced; either way it
        // is created if missing.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Installs the sample pack of lang under the local path as version, checked. */
    File install(String version, String lang) throws IOException {
        File folder = new File(local, version + File.separator + lang);
        // lib is copied from the sample's lib/armeabi-v7a folder; any other name is copied from
        // the folder of the same name.
        copy(new File(SAMPLE, "1.1/" + (lang.equals("lib") ? "lib/armeabi-v7a" : lang)), folder);
        write(new File(folder, "checked"), "", false);
        File resources = new File(local, version + "/resources.txt");
        // The first install of a version writes the header: the version, then 7.
        if (!resources.exists()) {
            write(resources, version + "\n7\n", false);
        }
        // Each install appends a row for lang; for install("1.1", "en_US") into an empty version,
        // the file reads 1.1, 7, en_US\t0123.
        write(resources, lang + "\t0123\n", true);
        return folder;
    }

    /** The rows of a provider path, each row's columns joined by commas. */
    List<String> rows(String path) {
        // A full content: URI is used as given; a bare path goes under the default authority.
        Uri uri = Uri.parse(path.startsWith("content:") ? path : "content://" + AUTHORITY + "/" + path);
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Columns are joined by commas in order, so the first column comes first in the
                // string.
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append(',').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static List<String> withoutIds(List<String> rows) {
        List<String> result = new ArrayList<String>();
        for (String row : rows) {
            // Drops everything up to the first comma; a row without a comma stays whole, since
            // indexOf gives -1 and the cut starts at 0.
            result.add(row.substring(row.indexOf(',') + 1));
        }
        return result;
    }

    void startService() {
        // The service is created but not started.
        Robolectric.buildService(ResourceManagerService.class).create();
        // Collects every client broadcast into received, for result() and the tests to inspect.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, clientFilter());
    }

    /** The broadcasts a client app listens for. */
    static IntentFilter clientFilter() {
        IntentFilter filter = new IntentFilter(ResourceManagerIntent.ACTION_UPDATE_LANG_PROGRESS);
        filter.addAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        filter.addAction(ResourceManagerIntent.ACTION_DELETE_LANG_RESULT);
        return filter;
    }

    void send(String action, String lang) {
        context.sendBroadcast(new Intent(action).putExtra(ResourceManagerIntent.EXTRA_LANG, lang));
    }

    /** Waits for the update or delete result of lang and gives its code. */
    int result(String action, String lang) {
        // The lambda stores the match here, since it cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(action) && lang.equals(intent.getStringExtra(ResourceManagerIntent.EXTRA_LANG))) {
                    found[0] = intent;
                    // The match is removed, so a later call for the same language and action waits
                    // for a new broadcast.
                    return received.remove(intent);
                }
            }
            return false;
        });
        // 99 marks a result broadcast that lacks its extra.
        return found[0].getIntExtra(action.equals(ResourceManagerIntent.ACTION_DELETE_LANG_RESULT)
                ? ResourceManagerIntent.EXTRA_DELETE_RESULT : ResourceManagerIntent.EXTRA_UPDATE_RESULT, 99);
    }

    int updateResult(String lang) {
        return result(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, lang);
    }

    /** Lets the main looper deliver broadcasts until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A condition that is not met within 30 seconds fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the queued main-looper work, broadcast delivery included, before checking
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep leaves time for the server and download threads.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
