package com.dorvatec;

/**
 * Resource ids used by the library.
 */
public final class R {

    public static final class string {
        public static final int dorvatec_weburl = 2131230818;
        public static final int lib_name = 2131230855;
    }
}
