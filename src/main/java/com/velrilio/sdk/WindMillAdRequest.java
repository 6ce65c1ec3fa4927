/*
 * Carries one ad request: a type code, placement id, user id and an options map, plus a load id
 * set after construction. Subclasses fix the type code by passing one of the constants to this
 * constructor.
 */
package com.velrilio.sdk;

import java.util.HashMap;
import java.util.Map;

public class WindMillAdRequest {
    /**
     * Codes are not contiguous (1, 2, 4, 5, 7); EventReporter sends them as the ad_type string.
     */
    public static final int AD_TYPE_REWARD = 1;
    public static final int AD_TYPE_SPLASH = 2;
    public static final int AD_TYPE_INTERSTITIAL = 4;
    public static final int AD_TYPE_NATIVE = 5;
    public static final int AD_TYPE_BANNER = 7;

    private final int adType;
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;
    /**
     * The only mutable field; EventReporter copies it into every event entity built from this
     * request.
     */
    private String loadId;

    public WindMillAdRequest(int adType, String placementId, String userId, Map<String, Object> options) {
        this.adType = adType;
        this.placementId = placementId;
        this.userId = userId;
        // A null map is replaced by an empty HashMap, so getOptions never returns null.
        this.options = options != null ? options : new HashMap<String, Object>();
    }

    public int getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }
}
