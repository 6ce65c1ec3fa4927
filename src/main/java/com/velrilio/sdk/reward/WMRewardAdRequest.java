/*
 * A reward-type ad request: it only fixes the ad type to AD_TYPE_REWARD and passes everything else
 * to the base request.
 */
package com.velrilio.sdk.reward;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

public class WMRewardAdRequest extends WindMillAdRequest {

    public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(AD_TYPE_REWARD, placementId, userId, options);
    }
}
