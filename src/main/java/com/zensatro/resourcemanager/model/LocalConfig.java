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
	
	public static String sLocalPath = null;
	public static String getLocalPath(Context context) {
		if (sLocalPath == null) {
			//Minimised Apk Case
			try {
				sLocalPath = context.getString(R.string.vo_rm_local_path);
			} catch (NoSuchFieldError e) { }			
			if (sLocalPath == null || sLocalPath.length() == 0) {
				//Default case (normal package)				
				sLocalPath = "/data/data/"+context.getPackageName()+"/VODB/";
			}
			//Path derived from the application's files directory, replacing any value above
			sLocalPath = context.getFilesDir().getPath().substring(0, context.getFilesDir().getPath().length() - 6)+"/VODB/";
		}
		return sLocalPath;
	}

	public static final String getPreloadPath(Context context) {
		if (sPreloadPath == null) {
			//Minimised Apk Case
			try {
				sPreloadPath = context.getString(R.string.vo_rm_preload_path);				
			} catch (NoSuchFieldError e) { }			
			if (sPreloadPath == null || sPreloadPath.length() == 0) {
				//Default case (normal package)
				sPreloadPath = "/system/VODB/";
			}
		}
		return sPreloadPath;
	}
	
	public static String sPreloadPath = null;

	/** Set by ResourceManagerConfig.setPreloadPath or enablePreloadPathUsage */
	public static boolean sUsePreloadPath = false;

	/** @return the configured preload path, or null when none is configured */
	public static String getPreloadPath() {
		return sPreloadPath;
	}
}
