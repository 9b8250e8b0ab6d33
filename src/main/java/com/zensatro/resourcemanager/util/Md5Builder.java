/*
 * Computes the MD5 digest of a file or stream and returns it as a lowercase hexadecimal string.
 * The filename overload opens the file and hands the stream to the stream overload, which reads it
 * in chunks, hex-encodes the result and closes the stream it was given.
 */
package com.zensatro.resourcemanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Builder {

    private final static String MD5="MD5";
    
    /** 
     * Computes a MD5 hash key for a file.
     *
     * @param filename
     *          Name of the file whose MD5 hash key should be computed.
     * @throws IOException Couldn't open or read the file
     * @throws NoSuchAlgorithmException Couldn't find MD5
     */
    public static String getMd5(String filename) throws IOException, NoSuchAlgorithmException {
        File file = new File(filename);
        FileInputStream in = new FileInputStream(file);
        return getMd5(in);
    }
    
	/**
	 * Compute the Md5 from an input stream
	 * @return Computed key 
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMd5(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] buffer = new byte[8196];
        // The loop only ends when read returns -1 at end of stream, so the digest covers every
        // byte; the stream is closed even when a read fails.
        try {
            int size = in.read(buffer);
            while (size >= 0) {
                digest.update(buffer, 0, size);
                size = in.read(buffer);
            }
        } finally {
            in.close();
        }

		// Convert the hash to a hex string, padding single digits with a leading zero
		byte[] messageDigest = digest.digest();
		StringBuffer hexString = new StringBuffer();
        int digestSize = messageDigest.length;
		for (int i=0; i<digestSize; ++i) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather than
			// a sign-extended "ffffffff".
			String hex = Integer.toHexString(0xFF & messageDigest[i]);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			hexString.append(hex);
		}
		
		// MD5 yields 16 bytes, so the padded result is always 32 characters.
		return hexString.toString();
	}
}
