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
        String authority = res.getString(R.string.vo_rm_authority);
        if ((authority != null) && (!authority.equals(""))) {
            ResourceManagerConfig.setAuthority(authority);
        }
        
        authority = res.getString(R.string.vo_rm_local_path);
        if ((authority != null) && (!authority.equals(""))) {
            ResourceManagerConfig.setLocalPath(authority);
        }

        authority = res.getString(R.string.vo_rm_preload_path);
        if ((authority != null) && (!authority.equals(""))) {
            ResourceManagerConfig.setPreloadPath(authority);
        }

        authority = res.getString(R.string.vo_rm_server);
        if ((authority != null) && (!authority.equals(""))) {
            ResourceManagerConfig.setServer(authority);
        }
    }
}
