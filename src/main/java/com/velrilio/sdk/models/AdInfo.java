package com.velrilio.sdk.models;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.strategy.AdSource;

public class AdInfo {
    private String eCPM;
    private String networkName;
    private String networkPlacementId;
    private int channelId;
    private int adType;
    private String placementId;
    private String loadId;
    private String userId;

    public AdInfo(AdSource source) {
        if (source != null) {
            eCPM = TextUtils.isEmpty(source.getPrice()) ? String.valueOf(source.getEcpm()) : source.getPrice();
            networkName = source.getName();
            networkPlacementId = source.getChannelPlacementId();
            channelId = source.getChannelId();
            loadId = source.getLoadId();
        }
    }

    public void fillData(WindMillAdRequest request) {
        if (request != null) {
            adType = request.getAdType();
            placementId = request.getPlacementId();
            if (!TextUtils.isEmpty(request.getLoadId())) {
                loadId = request.getLoadId();
            }
            userId = request.getUserId();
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

    public int getChannelId() {
        return channelId;
    }

    public int getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getUserId() {
        return userId;
    }
}
