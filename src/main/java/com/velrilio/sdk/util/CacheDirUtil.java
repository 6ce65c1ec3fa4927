/*
 * Returns the absolute path of a strategy folder under the app's private files directory, creating
 * it when absent. It returns null when ClientMetadata has no context yet, and StrategyRequest then
 * skips caching.
 */
package com.velrilio.sdk.util;

import android.content.Context;

import com.czhj.sdk.common.ClientMetadata;

import java.io.File;

public class CacheDirUtil {
    public static String getStrategyCacheDir() {
        Context context = ClientMetadata.getInstance().getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "velrilio" + File.separator + "strategy");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
