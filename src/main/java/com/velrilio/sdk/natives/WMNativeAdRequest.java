/*
 * A request fixed to the native ad type that also carries how many ads to load; the other fields
 * go to the base request.
 */
package com.velrilio.sdk.natives;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

public class WMNativeAdRequest extends WindMillAdRequest {

    private final int adCount;

    public WMNativeAdRequest(String placementId, String userId, int adCount, Map<String, Object> options) {
        super(AD_TYPE_NATIVE, placementId, userId, options);
        this.adCount = adCount;
    }

    public int getAdCount() {
        return adCount;
    }
}
