/*
 * Opens the private SharedPreferences store named "velrilio", shared by every caller in the app.
 */
package com.velrilio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("velrilio", Context.MODE_PRIVATE);
    }
}
