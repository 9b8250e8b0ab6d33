/*
 * Static debug switches for logging and log-tag readability; interface fields are implicitly
 * final.
 */
package com.zensatro.resourcemanager;

public interface DebugMode {
	
	/**
	 * Activates the resource manager debug logging
	 */
	public static boolean RM_ACTIVATION_ALL_DBG = false;

	/**
	 * Keeps the log tags readable
	 */
	public static boolean TAG_NO_OBFUSCATED = false;

}
