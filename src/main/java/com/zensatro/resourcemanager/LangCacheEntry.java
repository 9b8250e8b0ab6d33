/*
 * Cached state for one installed language: version, install path, preloaded flag, and a language
 * config that is parsed only when first requested.
 */
package com.zensatro.resourcemanager;

import com.zensatro.resourcemanager.model.LangConfig;

import java.io.IOException;

public class LangCacheEntry {
    public String version;
    public String path;
    public boolean preloaded;

    private String mLang;
    private LangConfig mConfig;

    public LangCacheEntry(final String version, final String path, boolean preloaded, String lang){
        this.version = version;
        this.path = path;
        this.preloaded = preloaded;
        this.mLang = lang;
        mConfig = null;
    }

    /**
     * If the parse throws an IOException, it becomes a RuntimeException and mConfig stays null, so
     * the next call tries to parse again.
     */
    public LangConfig getLangConfig() {
        if (mConfig == null) {
            try {
                mConfig = new LangConfig(path, mLang);
            } catch (IOException e) {
                throw new RuntimeException("Lang file for language " + mLang + " is corrupted!");
            }
        }
        return mConfig;
    }

}
