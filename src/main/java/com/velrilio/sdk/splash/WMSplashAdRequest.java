/*
 * A splash-type ad request that adds an app title, an app description and a flag for disabling
 * automatic ad hiding, all fixed at construction.
 */
package com.velrilio.sdk.splash;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

public class WMSplashAdRequest extends WindMillAdRequest {

    private final String appTitle;
    private final String appDesc;
    /**
     * Stored as given and exposed through isDisableAutoHideAd; this class acts on none of the
     * three added values itself.
     */
    private final boolean disableAutoHideAd;

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options,
                             String appTitle, String appDesc, boolean disableAutoHideAd) {
        super(AD_TYPE_SPLASH, placementId, userId, options);
        this.appTitle = appTitle;
        this.appDesc = appDesc;
        this.disableAutoHideAd = disableAutoHideAd;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }
}
