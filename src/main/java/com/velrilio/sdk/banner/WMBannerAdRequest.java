/*
 * Fixes the request type to AD_TYPE_BANNER (7) and passes placement, user and options to the base
 * unchanged.
 */
package com.velrilio.sdk.banner;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

public class WMBannerAdRequest extends WindMillAdRequest {

    public WMBannerAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(AD_TYPE_BANNER, placementId, userId, options);
    }
}
