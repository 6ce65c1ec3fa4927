/*
 * Thin wrappers over android.util.Log that use TAG when no tag is given.
 */
package com.velrilio.sdk.base;

import android.util.Log;

public class WMLogUtil {
    /**
     * Public and not final, so assigning it changes the default tag for all later logs.
     */
    public static String TAG = "Velrilio";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
