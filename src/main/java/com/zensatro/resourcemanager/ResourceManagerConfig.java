/*
 * Static setters that write the local and preload paths, the preload switch, the provider
 * authority and the server URL into the shared configuration holders.
 */
package com.zensatro.resourcemanager;

import com.zensatro.resourcemanager.model.LocalConfig;
import com.zensatro.resourcemanager.model.ServerConfig;

public final class ResourceManagerConfig {

    private ResourceManagerConfig() {}
    
    public static final void setLocalPath(final String localPath)
    {
        LocalConfig.sLocalPath = localPath;
    }

    public static final void setPreloadPath(final String preloadPath)
    {
        // Setting a preload path also turns its use on; enablePreloadPathUsage switches it without
        // changing the path.
        LocalConfig.sUsePreloadPath = true;
        LocalConfig.sPreloadPath = preloadPath;
    }

    public static final void enablePreloadPathUsage(boolean state)
    {
        LocalConfig.sUsePreloadPath = state;
    }
    
    public static final void setAuthority(final String authority)
    {
        ResourceManagerContract.setAuthority(authority);
    }
    
    public static final void setServer(final String serverUrl)
    {
        ServerConfig.setServerUrl(serverUrl);
    }
}
