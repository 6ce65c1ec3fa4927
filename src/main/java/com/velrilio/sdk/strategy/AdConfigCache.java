/*
 * A process-wide singleton that lists the file names under the strategy asset folder once and
 * keeps, per placement, the latest ready or shown record of an ad source. Every method is
 * synchronized on the one instance, so the lazy asset listing and the record map are read and
 * written under the same lock.
 */
package com.velrilio.sdk.strategy;

import android.content.Context;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdConfigCache
{
    private static final AdConfigCache instance = new AdConfigCache();

    /**
     * Null until preparePlacement gets a Context; after that it is never rebuilt, even if the
     * listing failed and left it empty.
     */
    private List<String> assetFiles;
    private final Map<String, Map<String, Object>> customInfo = new HashMap<String, Map<String, Object>>();

    public static AdConfigCache getInstance()
    {
        return instance;
    }

    public String getAssetDir()
    {
        return "strategy";
    }

    public synchronized void preparePlacement(String placementId)
    {
        if (assetFiles != null) {
            return;
        }
        Context context = ClientMetadata.getInstance().getContext();
        // Without a Context the list stays null, so a later call tries again.
        if (context == null) {
            return;
        }
        assetFiles = new ArrayList<String>();
        try {
            String[] names = context.getAssets().list(getAssetDir());
            if (names != null) {
                assetFiles.addAll(Arrays.asList(names));
            }
        } catch (Exception e) {
            WMLogUtil.e("strategy assets not listed: " + e.getMessage());
        }
        WMLogUtil.d(WMLogUtil.TAG, "strategy assets for " + placementId + ": " + assetFiles);
    }

    public synchronized List<String> getAssetFiles()
    {
        return assetFiles;
    }

    //type 0 ready, 1 shown
    public synchronized void putStrategy(int type, String placementId, AdSource source, Object adapterInfo)
    {
        // Each call replaces the whole record for the placement, so only the latest ready or shown
        // source is kept.
        if (placementId == null || source == null) {
            return;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("type", type);
        info.put("channel_id", source.getChannelId());
        info.put("name", source.getName());
        info.put("ecpm", source.getEcpm());
        if (adapterInfo != null) {
            info.put("adapter_info", adapterInfo);
        }
        customInfo.put(placementId, info);
    }

    public synchronized Map<String, Object> getPlacementCustomInfo(String placementId)
    {
        return customInfo.get(placementId);
    }

    public synchronized Map<String, Map<String, Object>> getCustomInfo()
    {
        // Returns null rather than an empty map, and otherwise a shallow copy so callers cannot
        // change the cache's own map; the inner maps are still shared.
        return customInfo.isEmpty() ? null : new HashMap<String, Map<String, Object>>(customInfo);
    }
}
