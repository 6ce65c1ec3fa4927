/*
 * Fixes the request type to AD_TYPE_INTERSTITIAL (4) and passes placement, user and options to the
 * base, which swaps null options for an empty map.
 */
package com.velrilio.sdk.interstitial;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

public class WMInterstitialAdRequest extends WindMillAdRequest {

    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(AD_TYPE_INTERSTITIAL, placementId, userId, options);
    }
}
