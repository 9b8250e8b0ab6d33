package com.zensatro.resourcemanager.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VODBConfiguration {
	
	private static final String TAG = VODBConfiguration.class.getSimpleName();
	
	//Debug
	private static final boolean DBG = false;

	//Singleton 
	private static VODBConfiguration _instance = null;
	
	private static final String SERVER_KEY_TEST = "SERVER";
	private static final String LATEST_KEY_TEST = "LATEST_TXT";
	private static final String FILES_TXT_KEY_TEST = "FILES_TXT";
	private static final String ROOT_URL_KEY_TEST = "ROOT_URL";
	private static final String RESOURCES_TXT_KEY_TEST = "RESOURCES_TXT"; 
	
	private String mServerUrlForTest;
	private String mLatestFileNameForTest;
	private String mFilesTxtForTest;
	private String mRootUrlForTest;
	private String mResourcesTxtForTest;
	
	
	private File mConf = null;
	
	private VODBConfiguration() { 
		File dirDebug = new File(LocalConfig.TEST_DIR);
		if (dirDebug.exists()) {
			mConf = new File(LocalConfig.TEST_DIR + LocalConfig.TEST_CONFIG_FILE);
			BufferedReader br=null;
			try{
				InputStream ips=new FileInputStream(mConf); 
				InputStreamReader ipsr=new InputStreamReader(ips);
				br=new BufferedReader(ipsr);
				String ligne;	
				while ((ligne=br.readLine())!=null){
					String[] chaine= ligne.split("=");
					if (chaine.length < 2) {
						// a line without a value is skipped, and the lines after it still count
						continue;
					}
					if (SERVER_KEY_TEST.equals(chaine[0])) { 
						mServerUrlForTest = chaine[1];
					}
					else if (LATEST_KEY_TEST.equals(chaine[0])) { 
						mLatestFileNameForTest = chaine[1];
					}
					else if (ROOT_URL_KEY_TEST.equals(chaine[0])) { 
						mRootUrlForTest = chaine[1];
					}
					else if (FILES_TXT_KEY_TEST.equals(chaine[0])) { 
						mFilesTxtForTest = chaine[1];
					}
					else if (RESOURCES_TXT_KEY_TEST.equals(chaine[0])) { 
						mResourcesTxtForTest = chaine[1];
					}
				}		
			}catch(Exception e){
			}finally{
				if (br != null) {
					try { br.close(); } catch (IOException e) { }
				}
			}
		}
	}
	
	/**
	 * Method to get an instance of VODBConfiguration Object
	 * @return the shared instance of VODBConfiguration, created on first call
	 */
	public static VODBConfiguration getInstance(){
		if (_instance == null) {
			_instance = new VODBConfiguration();
		}
		return _instance; 
	}
	
	/**
	 * To get server url
	 * @return Returns the url of the server
	 */
	public String getServerUrl() { 
		return (mServerUrlForTest != null)?mServerUrlForTest:ServerConfig.SERVER;
	}
	
	/**
	 * To get root url used to access to all resources
	 * @return Returns the root url of the resources
	 */
	public String getRootUrl() {
		return getServerUrl().equals(ServerConfig.SERVER)?((mRootUrlForTest != null)?mRootUrlForTest:ServerConfig.ROOT_URL):((mRootUrlForTest != null)?mRootUrlForTest:getServerUrl());
	}
	
	/**
	 * To get the associated name of latest file
	 * @return Returns the name of latest file 
	 */
	public String getLatestFileName() {
		return ((mLatestFileNameForTest != null)?mLatestFileNameForTest:ServerConfig.LATEST_TXT);
	}
	
	/**
	 * To get the associated name of files_txt file
	 * @return Returns the name of files_txt file 
	 */
	public String getFilesTxt() {
		return ((mFilesTxtForTest != null)?mFilesTxtForTest:ServerConfig.FILES_TXT);
	}
	
	/**
	 * To get the associated name of resources_txt file
	 * @return Returns the name of resources_txt file 
	 */
	public String getResourcesTxtName() {
		return ((mResourcesTxtForTest != null)?mResourcesTxtForTest:ServerConfig.RESOURCES_TXT);
	}
}
