package com.zensatro.resourcemanager.model;

public final class ServerConfig {
	
	public static String SERVER = "http://resources.example/9u28/";
	
	public static String ROOT_URL = "http://resources.example/9u28/";
	
	public static final String LATEST_TXT = "latest.txt";
	
	public static final String FILES_TXT = "files.txt";
	
	public static final String RESOURCES_TXT = "resources.txt";

	/** Points both the file downloads and the listings at the given server */
	public static void setServerUrl(String url) {
		SERVER = url;
		ROOT_URL = url;
	}
}
