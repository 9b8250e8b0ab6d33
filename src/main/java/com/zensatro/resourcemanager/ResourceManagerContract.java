/*
 * Public names for the provider: the authority, content URIs built from it, and the column names
 * of every cursor DataStorageProvider returns. Every URI is parsed on each call from the current
 * authority, so a URI obtained before setAuthority keeps the old authority. The nested classes add
 * BaseColumns, whose _ID column holds the row counter the provider fills in.
 */
package com.zensatro.resourcemanager;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for resource management
 */
public final class ResourceManagerContract {
    
    /**
     * Default authority of the resourcemanager provider. This value can be override by using
     * setAuthority()
     */
    private static String mAuthority = "com.zensatro.resourcemanager";

    /**
     * private empty constructor. to not allow any instanciation from the outside world.
     */
    private ResourceManagerContract() {
    }

    /**
     * Allows to change the authority of the resourcemanager provider.
     */
    protected static final void setAuthority( final String authority ) {
        // Must be assigned before initUriMatcher runs, because the matcher reads the authority
        // through getAuthority.
        mAuthority = authority;
        DataStorageProvider.initUriMatcher();
    }
    
    public static final String getAuthority () {
        return mAuthority;
    }

    /**
     * The default content URI for the provider
     */
    public static final Uri getContentURI () {
        return Uri.parse("content://" + mAuthority);
    }

    public static final class Langs implements BaseColumns {
        private Langs() {
        }
        public static final Uri getContentURI() {
            return Uri.parse("content://" + getAuthority() + "/langs");
        }
        public static final String LANG = "lang";
        public static final String VERSION = "version";
        public static final String PRELOADED = "preloaded";
    }

    public static final class Engine implements BaseColumns {
        private Engine() {
        }
        public static final Uri getContentURI() {
            return Uri.parse("content://" + getAuthority() + "/engine");
        }
        public static final String VERSION = "version";
        public static final String PATH = "path";
    }

    public static final class Updates implements BaseColumns {
        private Updates() {
        }
        public static final Uri getContentURI() {
            return Uri.parse("content://" + getAuthority() + "/updates");
        }
        public static final String VERSION = "version";
        public static final String LANG = "lang";
    }

    /**
     * Contract class for downloads
     * Used to track new download
     * Download are track with language name.
     */
    public static final class Downloading implements BaseColumns {
        private Downloading() {
        }
        public static final Uri getContentURI() {
            return Uri.parse("content://" + getAuthority() + "/downloading");
        }
        public static final String VERSION = "version";
        public static final String LANG = "lang";
    }

    public static final class VersionInfo implements BaseColumns {
        private VersionInfo() {
        }
        public static final Uri getContentURI() {
            return Uri.parse("content://" + getAuthority() + "/version");
        }
        public static final String VERSION_NAME = "version_name";
        public static final String VERSION_CODE = "version_code";
        public static final String COMPANY_NAME = "company_name";
    }

    /**
     * Mode and Resource have no content URI of their own; their rows come from "langs/<lang>" and
     * "langs/<lang>/<mode>" under the langs URI.
     */
    public static final class Mode implements BaseColumns {
        private Mode() {
        }
        public static final String MODE = "mode";
        public static final String SPEED_QUALITY_COMPROMISE = "speed_quality_compromise";
    }

    public static final class Resource implements BaseColumns {
        private Resource() {
        }
        public static final String RESOURCE = "resource";
    }

}
