/*
 * Copies configuration strings from the app resources into ResourceManagerConfig;
 * DataStorageProvider.onCreate calls Initialize reflectively before building its URI matcher.
 */
package com.zensatro.resourcemanager;

import android.content.res.Resources;

@SuppressWarnings("UnusedDeclaration")
public class InitResourceManagerService {

    @SuppressWarnings("UnusedDeclaration")
	public static void Initialize(Resources res) {
        // Each value is applied only when the string is non-empty, so an empty resource keeps the
        // built-in default; setting the authority also rebuilds the provider's URI matcher.
        String value = res.getString(R.string.vo_rm_authority);
        if ((value != null) && (!value.equals(""))) {
            ResourceManagerConfig.setAuthority(value);
        }
        
        value = res.getString(R.string.vo_rm_local_path);
        if ((value != null) && (!value.equals(""))) {
            ResourceManagerConfig.setLocalPath(value);
        }

        value = res.getString(R.string.vo_rm_preload_path);
        if ((value != null) && (!value.equals(""))) {
            ResourceManagerConfig.setPreloadPath(value);
        }

        value = res.getString(R.string.vo_rm_server);
        if ((value != null) && (!value.equals(""))) {
            ResourceManagerConfig.setServer(value);
        }
    }
}
