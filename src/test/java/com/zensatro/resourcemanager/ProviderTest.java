/*
 * Queries the content provider through rows() after placing packs with install(), a preload folder
 * or a server answer. It compares the comma-joined rows for the version, langs, langs/<lang>,
 * langs/<lang>/<mode>, engine and updates paths. The rows show which version of a language counts,
 * whether its checked marker exists and whether it comes from the preload folder. It also covers
 * changing the server and authority, language display names and installing the default pack from
 * assets.
 */
package com.zensatro.resourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zensatro.resourcemanager.model.VODBConfiguration;
import com.zensatro.resourcemanager.util.Language;
import com.zensatro.resourcemanager.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ProviderTest extends TestBase {

    /**
     * Sorts in place and returns the same list, for rows whose order the provider does not fix.
     */
    private static List<String> sorted(List<String> rows) {
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void versionReportsTheManager() {
        // One row is expected, and its first column is the id 0.
        assertEquals(Arrays.asList("0,Example Vendor,1.2.3,60"), rows("version"));
    }

    @Test
    public void langsListsLocalAndPreloadedPacks() throws Exception {
        install("1.0", "en_US");
        File preload = tmp.newFolder("preload");
        // The preload folder holds its own resources.txt at version 0.9 listing fr_FR and en_US,
        // and each of their folders gets a checked marker.
        write(new File(preload, "resources.txt"), "0.9\n7\nfr_FR\tx\nen_US\tx\n", false);
        write(new File(preload, "fr_FR/checked"), "", false);
        write(new File(preload, "en_US/checked"), "", false);
        ResourceManagerConfig.setPreloadPath(preload.getPath());

        // The preloaded en_US only fills a gap, and there is none.
        assertEquals(Arrays.asList("en_US,1.0,false", "fr_FR,0.9,true"),
                sorted(withoutIds(rows("langs"))));
    }

    @Test
    public void langDescribesModesResourcesAndLangFile() throws Exception {
        File en = install("1.1", "en_US");
        // A resource folder not installed is passed over.
        assertEquals(Arrays.asList("0," + new File(en, "en_US-ak.res")), rows("langs/en_US/text"));
        File mul = install("1.1", "mul");
        // Cleared after mul is installed and before the provider is asked about en_US again.
        DataStorageProvider.clearCache();

        // A language's rows list its modes in order, with the lang file last as the langfile mode.
        assertEquals(Arrays.asList("0,text,50", "1,cursive,80", "2,langfile,0"), rows("langs/en_US"));
        // Now that mul is installed, the text mode lists the mul resource after en_US's own.
        assertEquals(Arrays.asList("0," + new File(en, "en_US-ak.res"), "1," + new File(mul, "mul-lm.res")),
                rows("langs/en_US/text"));
        assertEquals(Arrays.asList("0," + new File(en, "en_US.lang")), rows("langs/en_US/langfile"));
        // An unknown language gives no rows rather than an error.
        assertEquals(Collections.emptyList(), rows("langs/xx"));

        // Both a langs path and an engine path report directory MIME types.
        assertEquals("vnd.android.cursor.dir/com.zensatro.resoucesprovider.langs",
                context.getContentResolver().getType(Uri.parse("content://" + AUTHORITY + "/langs/en_US")));
        assertEquals("vnd.android.cursor.dir/com.zensatro.resoucesprovider.enginelocation",
                context.getContentResolver().getType(Uri.parse("content://" + AUTHORITY + "/engine/0")));
    }

    @Test
    public void engineReportsTheInstalledLibrary() throws Exception {
        File lib = install("1.1", "lib");
        // The engine row holds an id, the version and the lib folder path.
        assertEquals(Arrays.asList("0,1.1," + lib), rows("engine"));
    }

    @Test
    public void versionsMarkersAndLibFoldersDecideWhatIsInstalled() throws Exception {
        install("1.9", "en_US");
        install("1.10", "en_US");
        install("1.9", "fr_FR");
        // Removes the marker of fr_FR 1.10, so the older, checked 1.9 is the one listed.
        new File(install("1.10", "fr_FR"), "checked").delete();
        install("1.8", "lib");
        install("1.9", "lib");
        File thinLib = install("1.10", "lib");
        // Leaves the 1.10 lib folder without its files.txt.
        new File(thinLib, "files.txt").delete();

        // 1.10 is newer than 1.9; a pack without its marker is hidden.
        assertEquals(Arrays.asList("en_US,1.10,false", "fr_FR,1.9,false"),
                sorted(withoutIds(rows("langs"))));
        // A lib folder of two entries loses its marker; of the others only the newest counts.
        assertEquals(Arrays.asList("0,1.9," + new File(local, "1.9/lib")), rows("engine"));
        // The query itself removes the marker from disk; it does not only skip the folder.
        assertFalse(new File(thinLib, "checked").exists());
    }

    @Test
    public void updatesListsWhatTheServerOffers() throws Exception {
        install("1.0", "fr_FR");
        install("1.1", "en_US");
        // With fr_FR at 1.0 and en_US at 1.1 installed, the 1.1 server offers fr_FR, lib and mul,
        // and leaves out en_US, which is already current.
        assertEquals(Arrays.asList("fr_FR,1.1", "lib,1.1", "mul,1.1"), sorted(withoutIds(rows("updates"))));
    }

    @Test
    public void updatesSurviveAListingThatStalls() throws Exception {
        // A listing longer than the download's 8 KB buffer.
        StringBuilder listing = new StringBuilder("1.1\n7\n");
        // Each row "l<i>\tx\n" is 5 to 8 bytes long; with the 6-byte header, the listing comes to
        // 6 + 50 + 540 + 6300 + 4000 = 10,896 bytes.
        for (int i = 0; i < 1500; i++) {
            listing.append("l").append(i).append("\tx\n");
        }
        byte[] latest = listing.toString().getBytes(StandardCharsets.UTF_8);
        // Counts the answers given, so that only the first one stalls.
        AtomicInteger answers = new AtomicInteger();
        serve(exchange -> {
            // The full length is announced even in the answer that gets cut off.
            exchange.sendResponseHeaders(200, latest.length);
            try (OutputStream body = exchange.getResponseBody()) {
                if (answers.getAndIncrement() == 0) {
                    // Part of the listing, then a stall past the first timeout of 1.5 s.
                    body.write(latest, 0, 9000);
                    body.flush();
                    Thread.sleep(2000);
                } else {
                    body.write(latest);
                }
            } catch (InterruptedException | IOException e) {
                // the manager gave up on this answer
            }
        });
        // Only the second, whole answer holds all 1500 rows, so the manager must have asked again
        // after the stall.
        assertEquals(1500, rows("updates").size());
    }

    @Test
    public void configurationChangesAuthorityAndServer() {
        String url = "http://127.0.0.1:9/";
        // A single server URL sets both the server URL and the root URL.
        ResourceManagerConfig.setServer(url);
        assertEquals(url, VODBConfiguration.getInstance().getServerUrl());
        assertEquals(url, VODBConfiguration.getInstance().getRootUrl());

        // Registers the provider under a second authority before the manager is pointed at it, so
        // the query by that authority finds a provider.
        Robolectric.setupContentProvider(DataStorageProvider.class, "com.example.other");
        ResourceManagerConfig.setAuthority("com.example.other");
        assertEquals(1, rows("content://com.example.other/version").size());

        // The string resources bring the authority back.
        InitResourceManagerService.Initialize(context.getResources());
        // tearDownManager resets the authority too, for runs where this line is not reached.
        assertEquals(AUTHORITY, ResourceManagerContract.getAuthority());
    }

    @Test
    public void languagesGetDisplayNames() {
        // An unknown code gives an empty string instead of a name.
        assertEquals(Arrays.asList("English (UK)", "French (Canada)", "Portuguese", ""), Arrays.asList(
                Language.getDisplayName(context.getResources(), Arrays.asList("en_GB", "fr_CA", "pt", "xx"))));

        List<String> defaults = new ArrayList<String>();
        // With an empty list, the returned array has to match the list's size after the call and
        // hold no empty name.
        String[] names = Language.getDisplayName(context.getResources(), defaults);
        assertEquals(defaults.size(), names.length);
        assertFalse(Arrays.asList(names).contains(""));
    }

    @Test
    public void defaultPackIsInstalledFromAssets() {
        // Copies the en_GB pack from the app's assets to the local path as version 1.0.
        Utils.initDefaultLangPack(context, "1.0");
        assertTrue(new File(local, "1.0/en_GB/en_GB-ak.res").exists());
        // The pack shows up as an installed language, not a preloaded one.
        assertEquals(Arrays.asList("0,en_GB,1.0,false"), rows("langs"));
    }
}
