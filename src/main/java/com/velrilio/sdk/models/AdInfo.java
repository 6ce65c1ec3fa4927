/*
 * Snapshot of a source's price, network name and network placement id, with the ad type filled in
 * later from the request.
 */
package com.velrilio.sdk.models;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.strategy.AdSource;

public class AdInfo {
    private String eCPM;
    private String networkName;
    private String networkPlacementId;
    /**
     * Stays 0 until fillData gets a non-null request.
     */
    private int adType;

    public AdInfo(AdSource source) {
        if (source != null) {
            // Uses the price string when it is non-empty, otherwise the numeric ecpm converted
            // with String.valueOf; a null source leaves every field null.
            eCPM = TextUtils.isEmpty(source.getPrice()) ? String.valueOf(source.getEcpm()) : source.getPrice();
            networkName = source.getName();
            networkPlacementId = source.getChannelPlacementId();
        }
    }

    public void fillData(WindMillAdRequest request) {
        if (request != null) {
            adType = request.getAdType();
        }
    }

    public String geteCPM() {
        return eCPM;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public int getAdType() {
        return adType;
    }
}
