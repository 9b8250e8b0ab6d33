/*
 * Answers read-only content queries about installed recognition engines, installed languages, a
 * language's modes and resource files, available updates, downloads and build version, each
 * returned as an in-memory MatrixCursor. query matches the URI against the static sUriMatcher,
 * which must be built by initUriMatcher before any query and is rebuilt whenever the authority
 * changes. Engine and language listings come from per-instance caches, each guarded by
 * synchronizing on the cache itself and refilled from FileSystemHelper when empty or when the
 * static flags set by clearCache ask for it. onCreate applies the resource-based configuration
 * first, so the matcher uses the configured authority.
 */
package com.zensatro.resourcemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.zensatro.resourcemanager.ResourceManagerContract.Downloading;
import com.zensatro.resourcemanager.ResourceManagerContract.Engine;
import com.zensatro.resourcemanager.ResourceManagerContract.Langs;
import com.zensatro.resourcemanager.ResourceManagerContract.Mode;
import com.zensatro.resourcemanager.ResourceManagerContract.Resource;
import com.zensatro.resourcemanager.ResourceManagerContract.Updates;
import com.zensatro.resourcemanager.ResourceManagerContract.VersionInfo;
import com.zensatro.resourcemanager.core.FileSystemHelper;
import com.zensatro.resourcemanager.core.RemoteSystemHelper;
import com.zensatro.resourcemanager.model.LangConfig;
import com.zensatro.resourcemanager.util.Utils;
import com.zensatro.resourcemanager.util.Version;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataStorageProvider extends ContentProvider {

    private static final String TAG = DataStorageProvider.class.getSimpleName();
    
    /**
     * Match codes returned by sUriMatcher; query and getType branch on them.
     */
    private static final int LANGUAGES = 0;
	private static final int RECOGNITION_ENGINES = 1;

	private static final int RECOGNITION_ENGINE = 2;
    private static final int LANGUAGE_MODE = 3;
    private static final int LANGUAGE_MODE_RESOURCES = 4;
    private static final int LANGUAGES_UPDATE = 5;
    private static final int LANGUAGES_DOWNLOADING = 6;

    private static final int VERSION_INFO = 7;

	/**
	 * Shared by all instances and null until initUriMatcher runs; query and getType call match on
	 * it directly, so it must be built first.
	 */
	private static UriMatcher sUriMatcher = null;
	/**
	 * Set by clearCache and reset by buildEnginesCursor after a rebuild; being static, one
	 * clearCache marks the engine cache stale in every provider instance of the process.
	 */
	private static boolean CacheEngineNeedToBeRebuild;
    
	/**
	 * Set by clearCache and checked by all three language cursors, but only
	 * buildLangModeResourcesCursor sets it back to false after rebuilding; the other two leave it
	 * set.
	 */
	private static boolean CacheLangNeedToBeRebuild;

    /**
     * To initialize the Uri matcher.
     */
    public static void initUriMatcher() {
        // Filled in a local and assigned at the end, so sUriMatcher is swapped in one step rather
        // than being emptied and refilled in place.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = ResourceManagerContract.getAuthority();
        // "#" matches one numeric segment and "*" one segment of any text, so "langs/abc" gives
        // LANGUAGE_MODE and "langs/abc/def" gives LANGUAGE_MODE_RESOURCES.
        uriMatcher.addURI(authority, "engine", RECOGNITION_ENGINES);
        uriMatcher.addURI(authority, "engine/#", RECOGNITION_ENGINE);
        uriMatcher.addURI(authority, "langs/*", LANGUAGE_MODE);
        uriMatcher.addURI(authority, "langs/*/*", LANGUAGE_MODE_RESOURCES);
        uriMatcher.addURI(authority, "langs", LANGUAGES);
        uriMatcher.addURI(authority, "updates", LANGUAGES_UPDATE);
        uriMatcher.addURI(authority, "downloading", LANGUAGES_DOWNLOADING);
        uriMatcher.addURI(authority, "version", VERSION_INFO);

        sUriMatcher = uriMatcher;
    }

    /**
     * Does not touch the caches here; it only flags them, and the next matching query rebuilds
     * under the cache lock, so callers need no lock of their own.
     */
    public static void clearCache() {
        CacheEngineNeedToBeRebuild = true;
        CacheLangNeedToBeRebuild = true;
    }
    
    /**
     * Keyed by language name and filled by buildLangCache; it also keeps languages that
     * Utils.isSpecificLanguage hides from the langs cursor, because resource lookups use their
     * entries by directory name.
     */
    private final HashMap<String,LangCacheEntry> mLangCache = new HashMap<String, LangCacheEntry>();
	/**
	 * List order gives the _ID column of the engines cursor.
	 */
	private final ArrayList<EngineCacheEntry> mEngineCache = new ArrayList<EngineCacheEntry>();
    
    @Override
    public boolean onCreate() {

        // Loads InitResourceManagerService by name and invokes its static Initialize(Resources)
        // with a null receiver; every failure is only logged, so the provider still starts with
        // the default configuration.
        try {
			@SuppressWarnings("rawtypes")
			Class initClass = Class.forName("com.zensatro.resourcemanager.InitResourceManagerService");

			Class[] types = {Resources.class};
			Method methodInit = initClass.getDeclaredMethod("Initialize", types);
			methodInit.invoke(null, getContext().getResources());
		} catch (ClassNotFoundException e) {
			Log.e("ResourceManagerService", "", e);
		} catch (NoSuchMethodException e) {
			Log.i("ResourceManagerService", "NoSuchMethodException ", e);
		} catch (IllegalArgumentException e) {
			Log.e("ResourceManagerService", "IllegalArgumentException ", e);
		} catch (IllegalAccessException e) {
			Log.e("ResourceManagerService", "IllegalAccessException ", e);
		} catch (InvocationTargetException e) {
			Log.e("ResourceManagerService", "InvocationTargetException ", e);
		}

		// Runs after Initialize so the matcher uses any configured authority; it also makes sure a
		// matcher exists when the authority string is empty or the reflective call failed.
		initUriMatcher();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider exposes no writes: delete, insert and update all throw.
        throw new UnsupportedOperationException("Read Only URI");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only URI");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        final Cursor cursor;
        // NO_MATCH and RECOGNITION_ENGINE ("engine/#") have no branch below, so both end at the
        // IllegalArgumentException; only getType accepts RECOGNITION_ENGINE.
        final int res = sUriMatcher.match(uri);
        if (res == LANGUAGES) {
            cursor = buildLangsCursor();
        } 
        else if (res == LANGUAGE_MODE) {
            // Segment 0 is "langs", so index 1 holds the language name.
            final String lang = uri.getPathSegments().get(1);
            cursor =  buildLangModesCursor(lang);
		}
		else if (res == LANGUAGE_MODE_RESOURCES) {
			// For "langs/abc/def" the segments are [langs, abc, def], giving lang "abc" and mode
			// "def".
			List<String> segments = uri.getPathSegments();
            final String lang = segments.get(1);  
            final String mode = segments.get(2);
            cursor = buildLangModeResourcesCursor(lang, mode);
        }
		else if (res == RECOGNITION_ENGINES) {
            cursor = buildEnginesCursor();
		}
        else if (res == LANGUAGES_UPDATE) {
            cursor = buildLanguagesUpdateCursor();
        }
		else if (res == LANGUAGES_DOWNLOADING) {
			cursor = buildLanguagesDownloadingCursor();
		}
        else if (res == VERSION_INFO) {
            cursor = buildVersionInfoCursor();
        }
        else {
            throw new IllegalArgumentException ("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
    	String type;
    	// Only LANGUAGE_MODE and RECOGNITION_ENGINE get a type; every other code throws, including
    	// those that query accepts.
    	final int res = sUriMatcher.match(uri);
    	if (res == LANGUAGE_MODE) {
			type = "vnd.android.cursor.dir/com.zensatro.resoucesprovider.langs";
    	}
    	else if (res == RECOGNITION_ENGINE)
    		type = "vnd.android.cursor.dir/com.zensatro.resoucesprovider.enginelocation";    	
        else
            throw new IllegalArgumentException ("Unknown URL " + uri);
        return type;
    }

	/**
	 * One engine row: the library version as text and its path, taken from
	 * FileSystemHelper.getLibs.
	 */
	private class EngineCacheEntry {
		public String version;
		public String path;

		public EngineCacheEntry(final String version, final String path){
			 this.version = version;
			 this.path = path;
		}
	}

	/**
	 * Caller must hold the mEngineCache lock. Entries follow the HashMap key order, so the _ID
	 * given to a version can change after a rebuild.
	 */
	private void buildEngineCache() {
		FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());
		HashMap<Version, String> libs = fileSystemHelper.getLibs();
		Set<Version> versions = libs.keySet();

		mEngineCache.clear();
		for (Version version: versions) {
			mEngineCache.add(new EngineCacheEntry(version.toString(), libs.get(version)));
		}
	}

	private Cursor buildEnginesCursor() {

		MatrixCursor m = new MatrixCursor(new String[] {Engine._ID, Engine.VERSION,Engine.PATH});
		synchronized (mEngineCache) {
			// An empty cache also triggers a rebuild, so when no engine is installed the libraries
			// are scanned again on every query.
			if (mEngineCache.isEmpty() || CacheEngineNeedToBeRebuild) {
				buildEngineCache();
				CacheEngineNeedToBeRebuild= false;
			}

			int nbEngines = mEngineCache.size();
			// _ID is the list index; three cached engines give ids 0, 1 and 2.
			for (int i = 0; i < nbEngines; i++) {
				EngineCacheEntry e = mEngineCache.get(i);
				m.addRow(new Object[] {Integer.valueOf(i), e.version, e.path});
			}
		}
		return m;
	}

    /**
     * Caller must hold the mLangCache lock. The cache is cleared, then refilled from a fresh
     * FileSystemHelper scan.
     */
    private void buildLangCache() {
		FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());
        Set<String> langs = fileSystemHelper.getLangs();

        mLangCache.clear();

        for (String lang : langs) {
            Version version = fileSystemHelper.getVersion(lang);
            String path = fileSystemHelper.getPath(lang);
            // A language without a path is logged and left out of the cache, so no cursor reports
            // it.
            if (path == null){
                Log.w(TAG, "Language " + lang + " is not installed!");
                continue;
            }
            // The PRELOADED column comes from the install path alone, via
            // FileSystemHelper.isPreloadedPath.
            boolean preloaded = FileSystemHelper.isPreloadedPath(path);
            mLangCache.put(lang, new LangCacheEntry(version.toString(), path,preloaded, lang));
        }
    }

    private Cursor buildLangsCursor() {

        MatrixCursor m = new MatrixCursor(new String[] {Langs._ID, Langs.LANG, Langs.VERSION, Langs.PRELOADED});
        // Counted apart from the key loop so hidden languages leave no gaps: with three keys of
        // which the middle one is specific, the rows get ids 0 and 1.
        int i = 0;

        synchronized (mLangCache) {
            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
            }
            Set<String> keys = mLangCache.keySet();

            for (String lang : keys) {
                // Specific languages stay cached for resource lookups but are never listed.
                if (!Utils.isSpecificLanguage(lang)){
                    LangCacheEntry e = mLangCache.get(lang);
                    m.addRow(new Object[] {Integer.valueOf(i), lang, e.version, e.preloaded});
                    i++;
                }
            }
        }
        return m;
    }

    /**
     * An unknown language gives an empty cursor, not an error.
     */
    private Cursor buildLangModesCursor(final String lang) {

        MatrixCursor m = new MatrixCursor(new String[]{Mode._ID, Mode.MODE, Mode.SPEED_QUALITY_COMPROMISE});

        synchronized (mLangCache) {

            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
            }

            if (mLangCache.containsKey(lang)) {
                // getLangConfig parses the language config on first use and throws a
                // RuntimeException when it cannot be read, which propagates out of query.
                LangConfig langConfig = mLangCache.get(lang).getLangConfig();
                List<LangConfig.LangMode> langModes = langConfig.getLangModes();
                int i = 0;
                for (LangConfig.LangMode langMode : langModes) {
                    // A mode without a speed/quality value is reported as 0.
                    Integer speedQualityCompromise = langMode.speedQualityCompromise();
                    m.addRow(new Object[]{Integer.valueOf(i), langMode.getRefModeName(),
                            speedQualityCompromise == null ? 0 : speedQualityCompromise});
                    i++;
                }
                // Appends the pseudo mode "langfile" after the real modes, with id equal to their
                // count (two modes give ids 0, 1, then 2); buildLangModeResourcesCursor answers
                // this name with the path of the .lang file.
                m.addRow(new Object[]{Integer.valueOf(i), "langfile", 0});
            }
        }
        return m;
    }

    /**
     * An unknown language or a mode name that matches no mode gives an empty cursor.
     */
    private Cursor buildLangModeResourcesCursor(String lang, String langMode) {

        MatrixCursor m = new MatrixCursor(new String[]{Resource._ID, Resource.RESOURCE});

        synchronized (mLangCache) {

            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
                CacheLangNeedToBeRebuild = false;
            }

            if (mLangCache.containsKey(lang)) {
                if (!langMode.equals("langfile")) {
                    LangConfig langConfig = mLangCache.get(lang).getLangConfig();
                    List<LangConfig.LangMode> langModes = langConfig.getLangModes();
                    List<LangConfig.IResource> resources = null;
                    // The first mode whose reference name equals langMode wins; without a match
                    // resources stays null and no row is added.
                    for (LangConfig.LangMode aLangMode : langModes) {
                        if (aLangMode.getRefModeName().equals(langMode)) {
                            resources = aLangMode.resourceList();
                            break;
                        }
                    }

                    if (resources != null) {
                        int i = 0;
                        File resourceFile;
                        LangCacheEntry entry;
                        // Each resource is looked for in the config's resource directories in
                        // order; a directory's name is used as a language-cache key to get its
                        // install path, a directory not installed is skipped, the first directory
                        // holding the file wins, and a resource found in none is left out.
                        List<LangConfig.IResource> dirs = langConfig.getResourceDir();
                        for (LangConfig.IResource resource : resources) {
                            for (LangConfig.IResource dir : dirs) {
                                entry = mLangCache.get(dir.name());
                                if (entry == null) {
                                    continue;
                                }
                                // An entry path "/p/d" and a resource "r" give the file "/p/d/r".
                                resourceFile = new File(entry.path + File.separator + resource.name());
                                if (resourceFile.exists()) {
                                    m.addRow(new Object[]{Integer.valueOf(i), resourceFile.getAbsolutePath()});
                                    i++;
                                    // Stops the directory search for this resource only; the outer
                                    // loop goes on with the next one.
                                    break;
                                }
                            }
                        }
                    }
                } else {

                    final String langPath = mLangCache.get(lang).path;
                    // build the path to the ".lang" config file
                    String voimConfigFile = langPath + File.separator + lang + ".lang";

                    // A single row with id 0; whether the .lang file exists is not checked.
                    m.addRow(new Object[]{0, voimConfigFile});
                }
            }
        }
        return m;
    }

    /**
     * Lists the languages currently being downloaded, followed by the languages waiting for download
     * (reported with the highest version found among the downloading ones).
     *
     * @return The downloading and waiting languages
     */
    private Cursor buildLanguagesDownloadingCursor() {

        // The downloading map comes from FileSystemHelper and the waiting list from
        // ResourceManagerService; specific languages are skipped in both loops and ids run on
        // across both.
        final MatrixCursor m = new MatrixCursor(new String[]{Downloading._ID, Downloading.LANG, Downloading.VERSION});
        final HashMap<String, Version> downloading = FileSystemHelper.getDownloadingLanguages(getContext());
        final List<String> waitForDownloadingLang = ResourceManagerService.getWaitForDownloadingLanguage();
        int counter = 0;

        Version lastVersion = null;
        for (String lang : downloading.keySet()) {
            if (Utils.isSpecificLanguage(lang)) {
                continue;
            }

            final Version versionTemp = downloading.get(lang);

            // Keeps the highest version seen: for two downloads where A compares lower than B,
            // waiting languages are reported with B.
            if ((lastVersion == null) || lastVersion.compareTo(versionTemp) < 0) {
                lastVersion = versionTemp;
            }

            m.addRow(new Object[]{counter++, lang, versionTemp.toString()});
        }
        // With nothing downloading, waiting languages are reported with a default-constructed
        // Version.
        if (lastVersion == null) {
            lastVersion = new Version();
        }

        for (String lang : waitForDownloadingLang) {
            if (Utils.isSpecificLanguage(lang)) {
                continue;
            }

            m.addRow(new Object[]{counter++, lang, lastVersion.toString()});
        }

        // No rows at all means nothing is downloading or waiting, so leftover download files are
        // cleaned up as a side effect of this query.
        if (counter == 0) {
            FileSystemHelper.cleanDownloadFiles();
        }

        return m;
    }

    /**
     * Lists remote languages that are not installed locally or whose installed version is older
     * than the remote one.
     */
    private Cursor buildLanguagesUpdateCursor() {

        FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());
        MatrixCursor m = new MatrixCursor(new String[] {Updates._ID, Updates.LANG, Updates.VERSION});
        RemoteSystemHelper remoteSystemHelper = new RemoteSystemHelper(getContext(), true);

        // When the remote resource list could not be parsed, the cursor is returned empty instead
        // of raising an error.
        if (!remoteSystemHelper.hasResourcesParserfailed())
        {
            int i = 0;
            Set<String> availableLangs = remoteSystemHelper.getLangs();
            String lang;
            // One remote version is used for every language, so all update rows carry the same
            // version.
            Version versionRemote = remoteSystemHelper.getVersion();
            Version versionInstalled;
            boolean toUpdate = false;

            Iterator<String> iter = availableLangs.iterator();

            while(iter.hasNext()) {
                lang = iter.next();
                // Reset for each language so a previous hit does not carry over.
                toUpdate = false;
                
                // get local language md5 (if null means the language is not
                // locally available)
                String localmd5 = fileSystemHelper.getMd5(lang);
                // if localmd = null then we must update
                if (localmd5 == null)
                    toUpdate = true;
                // if there are an installed version we should compare it with
                // the latest
                else {
                    // Reached only when a local md5 exists, meaning the language is installed.
                    versionInstalled = fileSystemHelper.getVersion(lang);
                    // we should update if versionRemote > versionInstalled
                    if (versionRemote.compareTo(versionInstalled) > 0)
                        toUpdate = true;
                }
                // if we found an update add the language to the list
                if (toUpdate) {
                    // Ids count only the languages that need an update, so they stay contiguous.
                    m.addRow(new Object[] { Integer.valueOf(i),
                            lang, versionRemote.toString() });
                    i++;
                }
            }
        }

        return m;
    }

    /**
     * Always a single row with id 0, built from the BuildVersion constants.
     */
    private Cursor buildVersionInfoCursor() {

        final MatrixCursor m = new MatrixCursor(new String[] {VersionInfo._ID,
                VersionInfo.COMPANY_NAME,
                VersionInfo.VERSION_NAME,
                VersionInfo.VERSION_CODE});

        m.addRow(new Object[] {0,
                BuildVersion.CompanyName,
                BuildVersion.VersionName,
                BuildVersion.VersionCode});

        return m;
    }
}
