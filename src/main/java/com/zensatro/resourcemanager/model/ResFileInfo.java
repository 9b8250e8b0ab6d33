/*
 * One row of a files.txt: a file's name, its md5 and its size in bytes.
 */
package com.zensatro.resourcemanager.model;

public class ResFileInfo {
    private final String mName;
    private final String mMd5;
    private final int mSize;

    public ResFileInfo(String name, String md5, int size) {
        mName = name;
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
