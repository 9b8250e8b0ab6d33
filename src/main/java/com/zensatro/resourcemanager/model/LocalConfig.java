package com.zensatro.resourcemanager.model;

import android.content.Context;

import com.zensatro.resourcemanager.R;

public final class LocalConfig {

    /** Prefix put on all temporary files to distinguish them as VO files */
	public static final String VO_PREFIX = ".vo-";
	
    /** Folder in the ANDROID_DATA folder where all the files are downloaded */
	public static final String MUL = "mul";

    /** Folder in the ANDROID_DATA folder where all the libraries files are downloaded */
	public static final String LIB = "lib";

	public static final String LANG_FILE = "langfile";
	
    /** Name of the file stored in every language that contains the list of all files in that language */
	public static final String FILES_TXT = "files.txt";
	
    /** Name of the file stored in the ANDROID_DATA folder that contains relevant MD5s */
	public static final String RESOURCES_TXT = "resources.txt";

    /** Name of the file stored in a downloaded resources folder that indicates that the integrity of the downloaded
     * resources has been verified */
	public static final String CHECKED = "checked";
	
	public static final String TEST_DIR = "/sdcard/VODB_debug/";
	
	public static final String TEST_CONFIG_FILE = "configuration.txt";
	
	private static String localPath = null;
	public static String getLocalPath(Context context) {
		if (localPath == null) {
			//Minimised Apk Case
			try {
				localPath = context.getString(R.string.vo_rm_local_path);
			} catch (NoSuchFieldError e) { }			
			if (localPath == null || localPath.length() == 0) {
				//Default case (normal package)				
				localPath = "/data/data/"+context.getPackageName()+"/VODB/";
			}
			//Path derived from the application's files directory, replacing any value above
			localPath = context.getFilesDir().getPath().substring(0, context.getFilesDir().getPath().length() - 6)+"/VODB/";
		}
		return localPath;
	}

	public static final String getPreloadPath(Context context) {
		if (preloadPath == null) {
			//Minimised Apk Case
			try {
				preloadPath = context.getString(R.string.vo_rm_preload_path);				
			} catch (NoSuchFieldError e) { }			
			if (preloadPath == null || preloadPath.length() == 0) {
				//Default case (normal package)
				preloadPath = "/system/VODB/";
			}
		}
		return preloadPath;
	}
	
	private static String preloadPath = null;
}
