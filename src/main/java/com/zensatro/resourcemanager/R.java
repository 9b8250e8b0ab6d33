package com.zensatro.resourcemanager;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int icon = 2130837505;
    }

    public static final class attr {
    }

    public static final class string {
        public static final int app_name = 2130903045;
        public static final int vo_rm_app_name = 2130903040;
        public static final int vo_rm_authority;
        public static final int vo_rm_local_path;
        public static final int vo_rm_preload_path;
        public static final int vo_rm_server;
        static {
            vo_rm_authority = 2130903041;
            vo_rm_local_path = 2130903042;
            vo_rm_preload_path = 2130903043;
            vo_rm_server = 2130903044;
        }
    }
}
