package com.selnevex.mhchat;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name, prefixed with the app package com.selnevex.mhchat.
         */
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.selnevex.mhchat.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
