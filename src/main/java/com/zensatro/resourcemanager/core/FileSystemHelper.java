/*
 * Scans the app's local resource root and an optional preload folder once, at construction, and
 * builds two in-memory indexes: the installed languages (each with its folder, md5 and version)
 * and the lib folder of the newest version. For each search path, version subfolders are visited
 * newest first, and fillLanguageMap never overwrites an existing key, so the first version that
 * has a complete language wins. Preloaded content is scanned after local content, so it only fills
 * gaps in the language map. keepOnlyMostRecentLibVersion runs last and trims the lib map to a
 * single entry. Static helpers build resource file paths and remove incomplete language folders or
 * temporary download files.
 */
package com.zensatro.resourcemanager.core;

import android.content.Context;
import android.os.Environment;

import com.zensatro.resourcemanager.model.FilesTxtParser;
import com.zensatro.resourcemanager.model.LocalConfig;
import com.zensatro.resourcemanager.model.ResFileInfo;
import com.zensatro.resourcemanager.model.Resource;
import com.zensatro.resourcemanager.model.ResourcesTxtParser;
import com.zensatro.resourcemanager.util.Utils;
import com.zensatro.resourcemanager.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FileSystemHelper {

    private static final boolean DBG = false;
    private static final String TAG = FileSystemHelper.class.getSimpleName();
    private Context mContext = null;

    // Map of Version to lib path
    private final HashMap<Version, String> mLibMap;
    // Map of language to info
    private final HashMap<String, Resource> mLanguageMap;

    /**
     * All filesystem scanning happens here, synchronously; the maps are filled only during
     * construction, so a new instance is needed to see later changes on disk.
     */
    public FileSystemHelper(Context c) {
        mContext = c;
        mLibMap = new HashMap<Version, String>();
        mLanguageMap = new HashMap<String, Resource>();

        // getSearchPaths yields at most one path, and an empty list when the local folder does not
        // exist; in that case only preloaded content can be found.
        List<String> searchedPaths = getSearchPaths(mContext);
        if(searchedPaths.size() > 0) {
            fillLanguageMap(searchedPaths);
            fillLibMap(searchedPaths);
        }
        // Preload scanning runs after the local scan, so a language present in both keeps its
        // local Resource, while a preload lib entry under an equal Version replaces the local one
        // through put.
        if (LocalConfig.sUsePreloadPath) {
            fillPreLoadedVersion();
        }
        // Must run after both fills so that preloaded lib versions are compared with local ones.
        keepOnlyMostRecentLibVersion();        
    }

    /**
     * Sorts the keys ascending, drops the greatest from the list and removes every remaining key
     * from the map; e.g. keys 1.0, 2.1 and 1.5 sort to 1.0, 1.5, 2.1, so 1.0 and 1.5 are removed
     * and only 2.1 is kept. With zero or one entry the map is left untouched.
     */
    private void keepOnlyMostRecentLibVersion() {
        List<Version> versions = new ArrayList<Version>();
        versions.addAll(mLibMap.keySet());
        if (versions.size() > 1) {
            Collections.sort(versions);
            versions.remove(versions.size() - 1);
            for (Version version : versions) {
                mLibMap.remove(version);
            }
        }        
    }

    /**
     * The preload folder is treated as a single version: its resources.txt sits directly inside
     * it, the version comes from the parser rather than from a folder name, and language and lib
     * folders are looked up right under it.
     */
    private void fillPreLoadedVersion() {
        String searchPath = LocalConfig.getPreloadPath();
        if (searchPath != null) {
            File searchedFile = new File(searchPath);
            if (searchedFile.exists()) {
                String resources = searchPath + File.separator + "resources.txt";
                ResourcesTxtParser resourcesTxtParser = new ResourcesTxtParser(resources);
                File pathFile = new File(searchPath);
                Version version = resourcesTxtParser.getVersion();

                // The trailing separator is required because the callees append "lib" or a
                // language name directly to this string.
                String versionPath = searchPath + File.separator;
                fillLanguageMap(resources, pathFile, version, versionPath);
                fillLibMap(version, versionPath);
            }
        }
    }

    /**
     * The configured local path is resolved through Utils.computePath and kept only if it exists
     * on disk.
     */
    private static List<String> getSearchPaths(Context context) {
        List<String> paths = new ArrayList<String>();
        String searchedPath = Utils.computePath(LocalConfig.getLocalPath(context));
        File pathFile = new File(searchedPath);
        if (pathFile.exists()) {
            paths.add(searchedPath);
        }
        return paths;
    }

    /**
     * Every subdirectory name is parsed as a Version and plain files are ignored; the list is
     * sorted ascending and then reversed, so index 0 holds the greatest Version. File.list returns
     * null when the path cannot be listed, which gives an empty result.
     */
    private static List<Version> filterAndSortVersionFolders(File path) {
        String files[] = path.list();
        ArrayList<Version> versions = new ArrayList<Version>();
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                File f = new File(path + File.separator + files[j]);
                if (f.isDirectory()) {
                    versions.add(new Version(files[j]));
                }
            }    
            Collections.sort(versions);
            Collections.reverse(versions);
        }  
        return versions;
    }


    /**
     * A lib folder counts only when it holds a checked marker and more than two entries. E.g. a
     * folder holding just the marker and one library has two entries, so the marker is deleted and
     * the folder is skipped, which also makes later scans ignore it.
     */
    private void fillLibMap(Version version, String versionPath) {

        String libsDir = versionPath + "lib";
        File libsFile = new File(libsDir);
        if(libsFile.exists()){
            File libsCheckFile = new File(libsFile.getAbsoluteFile() + File.separator + "checked");
            if(libsCheckFile.exists()){
                String filesLibs[] = libsFile.list();
                if(filesLibs.length > 2){
                    // Only keep lib folders holding more than two entries.
                    mLibMap.put(version, libsDir);
                }else{
                    // Too few entries in the libs folder: drop its checked marker.
                    libsCheckFile.delete();
                }
            }
        }
    }

    /**
     * Every version with a valid lib folder is put into the map; keepOnlyMostRecentLibVersion
     * later keeps only the greatest.
     */
    private void fillLibMap(List<String> paths) {
        for(int i = 0; i < paths.size(); i++){
            File dirFile = new File(paths.get(i));

            // Get versions directory sorted with latests versions first
            List<Version> versions = filterAndSortVersionFolders(dirFile);

            for(Version v : versions){
                String versionPath = dirFile + File.separator + v + File.separator;

                fillLibMap(v, versionPath);
            }
        }
    }

    /**
     * Only directory entries whose names appear as languages in resources.txt count, and each one
     * also needs a checked marker. Because callers pass versions newest first, the containsKey
     * check keeps the copy from the newest version.
     */
    private void fillLanguageMap(String resources, File pathFile, Version version, String versionPath) {
        ResourcesTxtParser parser = new ResourcesTxtParser(resources);
        final Set<String> langs = parser.getLangs();
        final String[] list = new File(versionPath).list();
        if(list != null){
            for(String name : list){
                if(langs.contains(name)){ // Check if lang or file
                    String langPath = versionPath + name;
                    File checkFile = new File(langPath + File.separator + "checked");
                    if(checkFile.exists()){
                        if(!mLanguageMap.containsKey(name)){
                            Resource resource = new Resource(name,
                                    parser.getMd5(name), langPath, version);
                            mLanguageMap.put(name, resource);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each version folder is paired with its own resources.txt, so the md5 stored for a language
     * comes from the same version as its folder.
     */
    private void fillLanguageMap(List<String> paths) {
        for(int i = 0; i < paths.size(); i++){
            File dirFile = new File(paths.get(i));
            // Get versions directory sorted with latests versions first
            List<Version> versions = filterAndSortVersionFolders(dirFile);

            for(Version v : versions){
                String resources = dirFile + File.separator + v + File.separator + "resources.txt";
                String versionPath = dirFile + File.separator + v + File.separator;
                fillLanguageMap(resources, dirFile, v, versionPath);
            }
        }
    }

    /**
     * Returns HashMap's key set view backed by the language map, not a copy.
     */
    public Set<String> getLangs() {
        return mLanguageMap.keySet();
    }

    public String getPath(String lang) {
        final Resource r = mLanguageMap.get(lang);
        return r == null ? null : r.getFolder();
    }

    public Version getVersion(String lang) {
        final Resource r = mLanguageMap.get(lang);
        return r == null ? null : r.getVersion();
    }

    /**
     * Returns null for an unknown language but an empty map when files.txt fails to parse, so
     * callers can tell the two cases apart; the result is keyed by file name.
     */
    public HashMap<String, ResFileInfo> getResFileInfos(String lang) {
        final Resource r = mLanguageMap.get(lang);
        if(r == null) {
            return null;
        }
        HashMap<String, ResFileInfo> resFileInfos = new HashMap<String, ResFileInfo>();
        String folder = r.getFolder();
        FilesTxtParser parser = new FilesTxtParser(folder + File.separator + "files.txt");

        if (!parser.hasFailed()) {
            Set<String> files = parser.getNames();
            for (String filename : files) {
                ResFileInfo resFileInfo = new ResFileInfo(
                    filename, parser.getMd5(filename), parser.getSize(filename));
                resFileInfos.put(filename, resFileInfo);
            }
        }
        return resFileInfos;
    }

    public String getMd5(String lang) {
        final Resource r = mLanguageMap.get(lang);
        return r == null ? null : r.getMd5();
    }

    /**
     * The map is returned directly; after construction it holds at most one entry.
     */
    public HashMap<Version,String> getLibs() {
        return mLibMap;
    }

    /**
     * Any language folder without a checked marker counts as still downloading and is mapped to
     * the version named by its parent folder. If the same language is incomplete under several
     * versions, the one listed last wins, and listFiles gives no guaranteed order.
     */
    public static HashMap<String, Version> getDownloadingLanguages(Context context) {
        HashMap<String, Version> downloadingLanguages = new HashMap<String, Version>();
        File resourceRootDir = new File(LocalConfig.getLocalPath(context));
        File[] versionDirs = resourceRootDir.listFiles();
        if(versionDirs != null){
            for (File versionDir: versionDirs) {
                if(versionDir.isDirectory()) {
                    File[] langDirs = versionDir.listFiles();
                    Version v = new Version(versionDir.getName());
                    if(langDirs != null){
                        for (File langDir: langDirs) {
                            if(langDir.isDirectory()) {
                                File checkedFile = new File(langDir.getPath() + File.separator + "checked");
                                if (!checkedFile.exists()) {
                                    String name = langDir.getName();
                                    downloadingLanguages.put(name, v);
                                }
                            }
                        }
                    }
                }
            }
        }
        return downloadingLanguages;
    }

    /**
     * Same traversal as getDownloadingLanguages, but each language folder lacking the marker is
     * deleted with all its content, so exactly the languages that method reports are the ones
     * removed.
     */
    public static void cleanFailedLangs(Context context) {
        File resourceRootDir = new File(LocalConfig.getLocalPath(context));
        File[] versionDirs = resourceRootDir.listFiles();
        if(versionDirs != null){
            for (File versionDir: versionDirs) {
                if(versionDir.isDirectory()) {
                    File[] langDirs = versionDir.listFiles();
                    if(langDirs != null){
                        for (File langDir: langDirs) {
                            if(langDir.isDirectory()) {
                                File checkedFile = new File(langDir.getPath() + File.separator + "checked");
                                if (!checkedFile.exists()) {
                                    Utils.deleteDir(langDir);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only top-level entries of the public Downloads directory whose names start with
     * "tempoVoFiles" are deleted; File.delete fails without an exception on a non-empty directory.
     */
    public static void cleanDownloadFiles(){
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String files[] = downloadDirectory.list();
        if(files != null){
            for (String file : files) {
                if (file.startsWith("tempoVoFiles")) {
                    File f = new File(downloadDirectory.getAbsolutePath() + "/" + file);
                    if(f.exists()){
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Picks the greatest version folder across all search paths and returns the path of its
     * resources.txt, or null when no version folder exists; the preload folder is not considered
     * here.
     */
    public static String getLatestResourcesTxtFileName(Context context) {
        List<String> paths = getSearchPaths(context);
        Version currentVersion = null;
        String currentResourcesTxt = null;
        for(String s : paths){
            File pathFile = new File(s);
            List<Version> versions = filterAndSortVersionFolders(pathFile);
            if(!versions.isEmpty()){
                Version v = versions.get(0);
                if(currentVersion == null || currentVersion.compareTo(v) < 0){
                    currentVersion = v;
                    currentResourcesTxt = pathFile + File.separator + v + File.separator + "resources.txt";
                }
            }
        }
        return currentResourcesTxt;
    }

    public static String getPreLoadedResourcesTxtFileName(Context context) {
        String searchPath = LocalConfig.getPreloadPath();
        if (searchPath != null) {
            File searchedFile = new File(searchPath);
            if (searchedFile.exists()) {
                return  searchPath + File.separator + "resources.txt";
            }
        }
        return null;
    }

    /**
     * Joins the local path and the version by plain concatenation, with no separator added between
     * them.
     */
    public static String getVersionDir(Context context, Version v) {
        return LocalConfig.getLocalPath(context) + v;
    }

    /**
     * Built the same way as getVersionDir, with resources.txt appended inside the version folder.
     */
    public static String getResourcesTxtFileName(Context context, Version v) {
        return LocalConfig.getLocalPath(context) + v + File.separator + "resources.txt";
    }

    public static String getFilesTxtFileName(String folder, String lang) {
        return folder + File.separator + lang + File.separator + "files.txt";
    }

    /**
     * A plain string prefix match; when no preload path is configured, this always returns false.
     */
    public static boolean isPreloadedPath(String path) {
        String searchPath = LocalConfig.getPreloadPath();
        return searchPath != null && path.startsWith(searchPath);
    }

}
