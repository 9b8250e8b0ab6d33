/*
 * Provides file helpers for the resource manager: copying files with a fallback to a
 * temporary-suffixed name, checking copies against an expected MD5, recursive deletion, random
 * temporary names, and copying the default language pack out of the app's assets. A move runs
 * processLocalMove over a list, and each entry is copied by copyFile and then hashed with
 * Md5Builder. The public LocalPartitionFull flag records whether the last hash failed for lack of
 * space. copyFile is synchronized because every call shares one static 64 KB buffer.
 */
package com.zensatro.resourcemanager.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.zensatro.resourcemanager.model.FileToMove;
import com.zensatro.resourcemanager.model.LocalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

/**
 * Utilities class 
 */
public class Utils {
	
    private static final String TAG = "Utils";
    private static final boolean DBG = false;

    /**
     * Becomes true only when hashing a copied file throws an IOException whose message contains
     * "No space left"; a non-empty list move clears it first.
     */
    public static boolean LocalPartitionFull = false;
	
    /** Buffer Size used by {@link #copyAssetsFile(String, String, Context)}*/
    private static final int BUFFER_SIZE = 1024;

	/** Indicate if the given pack name is one of the specific packs */
	public static boolean isSpecificLanguage(final String packName) {
		// Exact, case-sensitive match against three pack names; a null packName throws
		// NullPointerException.
		return  (packName.equals("mul") || packName.equals("lib") || packName.equals("equation"));
	}
	
	public static String computePath(final String fileName) {
		final StringBuilder path = new StringBuilder();
		path.append(fileName);
		// Adds a separator only when one is missing, so with "/" both "a/b" and "a/b/" give
		// "a/b/".
		if (!fileName.endsWith(File.separator)) {
			path.append(File.separator);
		}

		return path.toString();
	}

    // Counter making random file names unique
    private static int fileNameCounter = 0;
    // Suffix of temporary files
    public static String TempoSuffix = "rkljEFDS";

    /**
     * Copies originalFile to copyFile, or copies originalFile plus TempoSuffix when the first is
     * absent, and returns false when neither exists or a read, write or close fails; the output is
     * made world-readable and, for names ending in ".so", world-executable.
     */
    public static synchronized boolean copyFile(final String originalFile, final String copyFile) {
        // Fall back on the temporary file if the original one is missing
        File src = new File(originalFile);
        boolean srcExisted = src.exists();
        if (!srcExisted) {
            src = new File(originalFile + TempoSuffix);
            srcExisted = src.exists();
        }
        // Test existence of file to copy
        if (!srcExisted) {
            return false;
        }

        final File dst = new File(copyFile);

        FileInputStream fis = null;
        FileOutputStream fos = null;

        // Clean the buffer before the copy
        for(int i = 0; i < buffer.length ; i++) {
            buffer[i] = 0;
        }
        try {
            // Copy the file
            int bytesRead;

            fis = new FileInputStream(src);

            dst.createNewFile();
            fos = new FileOutputStream(dst);

            bytesRead = fis.read(buffer);
            // Copying stops at the first read that returns 0 or -1, where -1 marks end of file.
            while (bytesRead > 0) {
                fos.write(buffer, 0, bytesRead);
                bytesRead = fis.read(buffer);
            }

            final String extension = copyFile.substring(copyFile.length()-3, copyFile.length());
            if (extension.equals(".so")) {
                dst.setExecutable(true, false);
            }
            dst.setReadable(true, false);
        } catch (final IOException ioe) {
            Log.e(TAG, "..... error during copy - file src:" + originalFile + " in dst:" + copyFile);
            Log.e(TAG, "..... error1: " + ioe);
            Log.d("TAG", "File exists " + src.exists() + " existed at the beginning of the copy ? " + srcExisted);
            return false;
        }
        finally {
            // A return of false from this finally block overrides the try's result, so a failed
            // close reports the whole copy as failed.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch(final IOException e) {
                Log.e(TAG, "..... error during copy - file src:" + originalFile + " in dst:" + copyFile);
                Log.e(TAG, "..... error2: " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * Every entry is processed even after a failure, and the result is true only when all entries
     * succeed; an empty list returns true and leaves LocalPartitionFull untouched.
     */
    public static boolean processLocalMove(final List<FileToMove> filesToMove) {
        boolean success = true;
        if (!filesToMove.isEmpty()) {
            LocalPartitionFull = false;
            for (final FileToMove fileToMove : filesToMove) {
                if (!processLocalMove(fileToMove)) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Succeeds only when the copy works and the destination's MD5 equals the value in FileToMove;
     * a missing MD5 algorithm returns false at once.
     */
    public static boolean processLocalMove(final FileToMove fileToMove) {
        boolean error = false;
        // Try to copy the source file to its destination
        if (!copyFile(fileToMove.getSrcFilename(), fileToMove.getDestFilename())) {
            error = true;
        } else {
            try {
                // Check MD5 hash after copy
                LocalPartitionFull = false;
                if (!Md5Builder.getMd5(fileToMove.getDestFilename()).equals(fileToMove.getMd5())) {
                    error = true;
                }
            } catch (final IOException ioe) {
                error = true;

                // Any other IO failure sets the flag back to false.
                LocalPartitionFull = ioe.getMessage().contains("No space left");
            } catch (final NoSuchAlgorithmException e) {
                return false;
            }
        }
        return !error;
    }
    
    /**
     * Returns a unique random file name
     * @return the randomly generated file name
     */
    public static String getRandomFileName() {
        // Joins 20 characters of a random UUID, the current time in milliseconds and an
        // incremented counter, so names made in the same millisecond still differ.
        return "tempoVoFiles" + UUID.randomUUID().toString().substring(0, 20) + System.currentTimeMillis() + (++fileNameCounter);
    }
    
    /** Buffer used by {@link #copyFile(String, String)} */
    private static byte[] buffer = new byte[64*1024];
    
    /** Deletes the given directory and its content */
    public static boolean deleteDir(final String path) {
    	return deleteDir(new File(path));
    }

    /** Deletes the given file or directory, recursively, removing the checked file first */
    public static boolean deleteDir(final File path) {
    	// A plain file skips this branch and is deleted directly; the first child that fails to
    	// delete stops the walk and returns false.
    	if (path.isDirectory()) {
    		final File checkedFile = new File(path + File.separator + "checked");
    		if (checkedFile.exists()) {
    			checkedFile.delete();
    		}
    		final String[] children = path.list();
    		for (int i = 0; i < children.length; i++) {
    			final boolean success = deleteDir(new File(path, children[i]));
    			if (!success) {
    				return false;
    			}
    		}
    	}

    	// The directory is now empty so delete it
    	return path.delete();
    }

	/**
	 * Copies the default pack folder from assets into the local library path only when no folder
	 * of that name exists there; copy errors are logged, not thrown.
	 */
	public static void initDefaultLangPack(final Context appContext, final String defaultLangPackVersion) {
		final String libraryPath = LocalConfig.getLocalPath(appContext);
		final File langPackFolder = new File(libraryPath + "/" + defaultLangPackVersion);
		if (!langPackFolder.exists()) {
			try {
				copyFileOrDirFromAssets(defaultLangPackVersion, libraryPath, appContext);
			} catch (IOException e) {
				Log.e(TAG, "> impossible to copy the default langPack");
				Log.e(TAG, "> error: " + e);
			}
		}
	}
	
	/**
	 * Copy a file from assets folder to destination directory
	 * @param filename name of the file in assets folder
	 * @param dest destination directory
	 * @param appContext Application context
	 * @throws IOException
	 */
	public static void copyAssetsFile(final String filename, final String dest, Context appContext) throws IOException {
		final String newFileName = dest + filename;
		AssetManager assetManager = appContext.getAssets();
		int size = 0;
		// A local 1 KB buffer, separate from the shared copyFile buffer.
		byte[] buffer = new byte[BUFFER_SIZE];
		//open a stream to read file
		InputStream in = assetManager.open(filename); 
		OutputStream out = null;
		try {
			//open a stream to write file, in a folder made here when the listing gave no step for it
			new File(newFileName).getParentFile().mkdirs();
			out = new FileOutputStream(newFileName);
			//read file and write it into device
			while((size = in.read(buffer)) != -1){
				out.write(buffer, 0, size);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Copy files or directory from assets folder to destination directory
	 * @param path file path or directory path into assets folder
	 * @param dest destination directory
	 * @param appContext Application context
	 */
	public static void copyFileOrDirFromAssets(final String path,
			final String dest, final Context appContext) throws IOException {
		AssetManager assetManager = appContext.getAssets();
		// An empty listing is taken to mean a plain file, so an empty asset directory is also
		// copied as a file.
		String assets[] = assetManager.list(path);

		// it is a file
		// copy the file
		if (assets.length == 0) 
			copyAssetsFile(path, dest, appContext);
		else {
			// Recreates the asset's relative path under dest, then recurses into each child with
			// the path one level deeper.
			String fullPath = dest + File.separator + path;
			File dir = new File(fullPath);
			if (!dir.exists()) {
				dir.mkdirs();
				dir.setReadable(true);
				dir.setWritable(true);
				dir.setExecutable(true);
			}
			for (int i = 0; i < assets.length; ++i) {
				copyFileOrDirFromAssets(path + File.separator + assets[i], dest, appContext);
			}
		}
	}
}
