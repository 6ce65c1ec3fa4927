/*
 * Process-wide singleton that records SDK start-up. startWithAppId stores the activity in
 * ClientMetadata, keeps the app id, hands the server URL to ApiConfig and writes an init_status
 * flag to preferences. getActivity reads the activity back from ClientMetadata rather than keeping
 * its own copy.
 */
package com.velrilio.sdk;

import android.app.Activity;
import android.content.Context;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.strategy.ApiConfig;
import com.velrilio.sdk.util.PrefsUtil;

public class WindMillAd {
    private static final WindMillAd INSTANCE = new WindMillAd();

    private String appId;

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    public void startWithAppId(Activity activity, String appId, String serverUrl) {
        ClientMetadata.getInstance().setActivity(activity);
        this.appId = appId;
        ApiConfig.getInstance().setServerUrl(serverUrl);
        // The context is read from ClientMetadata after setActivity; when it is null the
        // init_status flag is not written.
        Context context = ClientMetadata.getInstance().getContext();
        if (context != null) {
            PrefsUtil.getPreferences(context).edit().putString("init_status", "1").apply();
        }
        WMLogUtil.i(WMLogUtil.TAG, "startWithAppId " + appId + " server " + serverUrl);
    }

    public String getAppId() {
        return appId;
    }

    public Activity getActivity() {
        return ClientMetadata.getInstance().getActivity();
    }
}
