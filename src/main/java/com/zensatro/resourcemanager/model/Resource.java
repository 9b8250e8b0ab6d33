package com.zensatro.resourcemanager.model;

import com.zensatro.resourcemanager.util.Version;

/**
 * Class containing information on a downloaded resource.
 */
public class Resource {
	
	/**
	 * Method to be used to obtain the name of the resources.
	 * 
	 * @return The name of the resource.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Method to be used to obtain the folder where the resource is located.
	 * 
	 * @return The server-side folder of the resource.
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * Method to be used to obtain the MD5 value for the resource.
	 * 
     * @return The resource's MD5 value.
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * Method to be used to obtain the version of a resource.
	 * 
	 * @return The resource's version.
	 */
	public Version getVersion() {
		return version;
	}

	private String name;
	private String md5;
	private String folder;
	private Version version;

	/**
	 * The constuctor of a {@code Resource}.
	 * 
	 * @param name The name of the resource.
	 * @param md5 The MD5 value of the resource.
	 * @param folder The server-side folder of the resource.
	 * @param version The resource's version.
	 */
	public Resource(String name, String md5, String folder, Version version) {
		this.name = name;
		this.md5 = md5;
		this.folder = folder;
		this.version = version;
	}
	
}
