/*
 * Reads a tab-separated files listing from a path or a stream into name-to-MD5 and name-to-size
 * maps, recording the first problem as a negative error code. Parsing stops at the first bad line,
 * but entries read before it stay in the maps. Callers should check hasFailed before trusting
 * getNames, getMd5 or getSize.
 */
package com.zensatro.resourcemanager.model;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

public class FilesTxtParser {

    private static final String TAG = "FilesTxtParser";

    private static final boolean DBG = false;
    private static final int DATA_PART_COUNT = 3;
    private static final int PARSING_RADIX = 10;

    private HashMap<String, String> mFilesMd5 = new HashMap<String, String>();
    private HashMap<String, Integer> mFilesSize = new HashMap<String, Integer>();
    /**
     * Starts at 0, which equals SUCCESS, so parsing begins in the no-error state.
     */
    private int mError;

    public FilesTxtParser(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            parse(fis);
        } catch (FileNotFoundException e) {
            mError = ERROR_FILE_NOT_FOUND;
            e.printStackTrace();
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
    }

    public FilesTxtParser(InputStream is) {
        // Unlike the path constructor, this one leaves closing the stream to the caller.
        parse(is);
    }

    private void parse(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        int line = 0;
        try {
            String data;
            while (mError == SUCCESS && (data = br.readLine()) != null) {
                // "a.bin\tabc\t12" trims and splits into 3 parts, mapping a.bin to MD5 "abc" and
                // size 12; a blank line (1 part) or any other count sets the format error. A
                // repeated name overwrites the earlier entry.
                String[] dataParts = data.trim().split("\t");
                if (dataParts.length == DATA_PART_COUNT) {
                    mFilesMd5.put(dataParts[0], dataParts[1]);
                    mFilesSize.put(dataParts[0], Integer.parseInt(dataParts[2],PARSING_RADIX));
                } else {
                    mError = ERROR_INVALID_FILE_FORMAT;
                }
                line++;
            }
            // A source with no lines at all counts as an error, not as an empty listing.
            if (line == 0) {
                mError = ERROR_FILE_IS_EMPTY;
            }
        } catch (IOException e) {
            mError = ERROR_IO_EXCEPTION;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            mError = ERROR_INVALID_SIZE;
            e.printStackTrace();
        }
    }

    public static final int SUCCESS = 0;
    public static final int ERROR_FILE_IS_EMPTY = -1;
    public static final int ERROR_FILE_NOT_FOUND = -2;
    public static final int ERROR_IO_EXCEPTION = -3;
    public static final int ERROR_INVALID_SIZE = -4;
    public static final int ERROR_INVALID_FILE_FORMAT = -5;

    public boolean hasFailed() {
        return (mError != SUCCESS);
    }

    public int getError() {
        return mError;
    }

    public Set<String> getNames() {
        return mFilesMd5.keySet();
    }

    public String getMd5(String name) {
        return mFilesMd5.get(name);
    }
    
    public int getSize(String name) {
        // Unboxing throws NullPointerException for a name that is not in the listing.
        return mFilesSize.get(name);
    }
}
