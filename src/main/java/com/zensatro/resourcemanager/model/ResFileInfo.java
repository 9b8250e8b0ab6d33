/*
 * One row of a files.txt: the md5 and the size in bytes of the named file; the name is the
 * row's key in the maps that hold it.
 */
package com.zensatro.resourcemanager.model;

public class ResFileInfo {
    private final String mMd5;
    private final int mSize;

    public ResFileInfo(String name, String md5, int size) {
        mMd5 = md5;
        mSize = size;
    }

    public String getMd5() {
        return mMd5;
    }

    public int getSize() {
        return mSize;
    }
}
