/*
 * Reads a resources listing whose first line is a version, second line a delay in days, and each
 * further line a tab-separated language and MD5. Either constructor runs the parse at once and
 * records a reference date, the current time for a stream or the file's last-modified time for a
 * path. Callers then check failed() or getError() before using the version, delay and per-language
 * MD5 map.
 */
package com.zensatro.resourcemanager.model;

import com.zensatro.resourcemanager.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class ResourcesTxtParser {
	/**
	 * Reference date that isOutdated adds the delay to.
	 */
	private Date mDate;
	
	private Version mVersion;
	private int mDelay;
	private HashMap<String, String> mLangsMd5 = new HashMap<String, String>();
	
	/**
	 * Error identifier: No error
	 */
	public static final int SUCCESS = 0;

	/**
	 * Error identifier: Unable to read the Resources.txt file (file empty)
	 */
	public static final int ERROR_FILE_IS_EMPTY = -1;
	
	/**
	 * Error identifier: The Resources.txt (buffer) was not found
	 */
	public static final int ERROR_FILE_NOT_FOUND = -2;
	
	/**
	 * Error identifier: Error while parsing the content of the Resources.txt file (IOException, or
	 * a language line without its md5)
	 */
	public static final int ERROR_IO_EXCEPTION = -3;
	
	/** 
	 * Error identifier: Invalid delay line 
	**/
	public static final int ERROR_INVALID_DELAY = -4;
	
	/**
	 * Stays SUCCESS (0) unless a constructor or parse sets an error code.
	 */
	private int mError;
		
	public ResourcesTxtParser(InputStream in) {
		mDate = new Date();
		parse(in);
	}
	
	public ResourcesTxtParser(String path) {
		if (path == null) {
			mError = ERROR_FILE_NOT_FOUND;
			return;
		}
		File resourceFile = new File(path);
		if (!resourceFile.exists()) {
			mError = ERROR_FILE_NOT_FOUND;
			return;
		}
		
		// The file's age, not the parse time, decides whether the listing is outdated.
		mDate = new Date(resourceFile.lastModified());
		
		InputStream in = null;
		try {
			in = new FileInputStream(resourceFile);
			parse(in);
		} catch (FileNotFoundException e) {
			mError = ERROR_FILE_NOT_FOUND;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	private void parse(InputStream in) {		
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		int idx = 0;
		try {
			while ((line = br.readLine()) != null) {
				if (idx == 0) {
		            mVersion = new Version(line.trim());
				}
				else if (idx == 1) {
		            // The delay line is not trimmed, so surrounding spaces cause
		            // ERROR_INVALID_DELAY.
		            mDelay = Integer.parseInt(line,10);
				}
				else {
					String[] values = line.trim().split("\t");
		            // A repeated language replaces its earlier MD5, and any extra tab-separated
		            // fields are ignored.
		            mLangsMd5.put(values[0], values[1]);
				}
	            ++idx;
			}
			// An input with no lines at all is an error, while a version line alone parses as
			// success.
			if (idx == 0)
				mError = ERROR_FILE_IS_EMPTY;
		} catch (IOException e) {
			// Each catch stops the parse, so languages read before the bad line stay in the map.
			mError = ERROR_IO_EXCEPTION;
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			mError = ERROR_INVALID_DELAY;
			e.printStackTrace();
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// a language line without its tab and md5
			mError = ERROR_IO_EXCEPTION;
		}
	}
	
	/**
	 * Example: with a reference date of the 1st and a delay of 7, this returns true once the
	 * current time passes the 8th at that time of day.
	 */
	public boolean isOutdated() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		cal.add(Calendar.DATE, mDelay);
		return cal.getTime().before(new Date());
	}
	
	public void setFailed(boolean failed) {
		// Failure is always recorded as ERROR_FILE_NOT_FOUND, whatever error was there before.
		mError = failed ? ERROR_FILE_NOT_FOUND : SUCCESS;
	}

	public boolean failed() {
		return mError != SUCCESS;
	}
	
	public int getError() {
		return mError;
	}
	
	public Version getVersion() {
		return mVersion;
	}
	
	public int getDelay() {
		return mDelay;
	}
	
	public Set<String> getLangs() {
		return mLangsMd5.keySet();
	}
	
	public String getMd5(String lang) {
		return mLangsMd5.get(lang);
	}
}
