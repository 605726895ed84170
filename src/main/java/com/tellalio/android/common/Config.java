/*
 * Compile-time settings grouped into nested classes of constants that other code reads directly.
 * Log.LEVEL, Log.TAG and Log.EXCEPTIONS control the Log wrapper in this package. Result.ENABLED is
 * derived from the Build flags. The URL templates carry %s slots to be filled with String.format.
 */
package com.tellalio.android.common;

public class Config {

    public class Build {

        public final static boolean TEST_MODE = true;
        /**
         * DEBUG mirrors TEST_MODE, so changing TEST_MODE changes both flags and, through them,
         * Result.ENABLED.
         */
        public final static boolean DEBUG = TEST_MODE;
    }

    public class Log {

        /**
         * Log.logIt drops messages below this level; at VERBOSE every level passes.
         */
        public final static int LEVEL = android.util.Log.VERBOSE;
        /**
         * Log.logIt uses this as the whole tag when the caller gives none, and as a prefix
         * otherwise, e.g. "IHR2.DataStorage".
         */
        public final static String TAG = "IHR2";
        /**
         * Log.exception prints stack traces only while this is true.
         */
        public final static boolean EXCEPTIONS = true;

    }

    public class Result {

        /**
         * With both Build flags true, this evaluates to true.
         */
        public final static boolean ENABLED = Build.TEST_MODE || Build.DEBUG;
        /**
         * Each of these two URLs has one %s slot.
         */
        public final static String URL = "http://test.results.example/mobileui/app/%s/result.jsp";
        public final static String CACHE_URL = "http://latest.results.example/mobileui/app/%s/loader.jsp";
        public final static int MIN_SDK_VERSION = 7;
    }

    public class Statistics {

        public final static boolean ENABLED = false;
        /**
         * Its four %s slots are filled in order: device, OS version, manufacturer, client id. The
         * fixed type parameter equals REQUEST_TYPE.
         */
        public final static String CHECK_URL =
                "http://stats.example/api/devicestats/check?" +
                        "type=heartRateQuality" +
                        "&device=%s&os_version=%s&manufacturer=%s&client_id=%s";
        public final static String REQUEST_TYPE = "heartRateQuality";
        public final static String UPLOAD_URL =
                "http://stats.example/api/devicestats";

        public final static int MIN_SAMPLES = 10;
        public final static int VALUES_PER_SAMPLE = 5;
        public final static long SAMPLE_SIZE = 6000;
    }

    public class Settings {

        public static final int ANIM_HEART_MIN_VERSION = 8;

    }
    
    public class Graph{
    	public static final int INITIAL_SCALE = 8000; 
    	public static final boolean ENABLED = true;
    }

    public class Promo {

        public final static String URL_FREE = "https://promo.example/promotion/app.free/share.jsp";
        public final static String URL_FULL = "https://promo.example/promotion/app.full/share.jsp";

    }
    
}
