/*
 * Holds the source and destination paths of one resource file together with its expected MD5 and
 * size, taken either from a ResFileInfo or from explicit values. After construction only the size
 * can be changed.
 */
package com.zensatro.resourcemanager.model;

public class FileToMove {
    private String mSrcFilename;
    private String mDestFilename;
    private String mMd5;
    private int mSize;

    public FileToMove(String src, String dest, ResFileInfo info) {
        mSrcFilename = src;
        mDestFilename = dest;
        mMd5 = info.getMd5();
        mSize = info.getSize();
    }

    public FileToMove(String src, String dest, String hash, int size) {
        mSrcFilename = src;
        mDestFilename = dest;
        mMd5 = hash;
        mSize = size;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public String getSrcFilename() {
        return mSrcFilename;
    }

    public String getDestFilename() {
        return mDestFilename;
    }

    public String getMd5() {
        return mMd5;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        // The size is left out of the text form.
        return "file[name:" + mSrcFilename + "][dest:" + mDestFilename + "][md5:" + mMd5 + "]";
    }
}
