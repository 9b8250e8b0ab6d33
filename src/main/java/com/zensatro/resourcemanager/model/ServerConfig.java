package com.zensatro.resourcemanager.model;

public interface ServerConfig {
	
	public static final String SERVER = "http://resources.example/9u28/";
	
	public static final String ROOT_URL = "http://resources.example/9u28/";
	
	public static final String LATEST_TXT = "latest.txt";
	
	public static final String FILES_TXT = "files.txt";
	
	public static final String RESOURCES_TXT = "resources.txt";
}
