/*
 * A resource version such as "1.0" or "1.10", taken from a version folder name or the first line
 * of a resources.txt. It keeps its text for paths and compares number by number, a missing part
 * counting as 0, so 1.9 < 1.10 and 1.0 equals 1. A part that is no number counts as its leading
 * digits, or 0.
 */
package com.zensatro.resourcemanager.util;

public class Version implements Comparable<Version> {

    private final String mText;
    private final int[] mNumbers;

    /**
     * The version before any other.
     */
    public Version() {
        this("0");
    }

    public Version(String text) {
        mText = text;
        String[] parts = text.split("\\.");
        mNumbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int digits = 0;
            while (digits < parts[i].length() && digits < 9 && Character.isDigit(parts[i].charAt(digits))) {
                digits++;
            }
            mNumbers[i] = digits == 0 ? 0 : Integer.parseInt(parts[i].substring(0, digits));
        }
    }

    @Override
    public int compareTo(Version other) {
        int count = Math.max(mNumbers.length, other.mNumbers.length);
        for (int i = 0; i < count; i++) {
            int diff = Integer.compare(part(i), other.part(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int part(int i) {
        return i < mNumbers.length ? mNumbers[i] : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are left out, so that equal versions hash alike.
        int last = mNumbers.length;
        while (last > 0 && mNumbers[last - 1] == 0) {
            last--;
        }
        int hash = 1;
        for (int i = 0; i < last; i++) {
            hash = 31 * hash + mNumbers[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        return mText;
    }
}
