package com.dorvatec;

/**
 * Resource ids used by the library.
 */
public final class R {

    public static final class string {
        public static final int dorvatec_weburl;
        public static final int lib_name = 2131230855;

        static {
            dorvatec_weburl = 2131230818;
        }
    }
}
