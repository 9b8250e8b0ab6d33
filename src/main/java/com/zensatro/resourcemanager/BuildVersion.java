/*
 * Version constants reported as the single row of the provider's version query.
 */
package com.zensatro.resourcemanager;

public class BuildVersion {

    public static final int         VersionCode = 60;
    public static final String      VersionName = "1.2.3";

    public static final String      CompanyName = "Example Vendor";

}
