/*
 * Process-wide holder of the server base URL, from which the strategy, bidding and log endpoints
 * are built, plus the per-placement load timeout read from preferences and the common query
 * string.
 */
package com.velrilio.sdk.strategy;

import android.content.Context;
import android.net.Uri;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.util.PrefsUtil;

public class ApiConfig
{
    private static final ApiConfig instance = new ApiConfig();
    private static final int DEFAULT_LOAD_TIMEOUT = 10;

    private String serverUrl = "";

    public static ApiConfig getInstance()
    {
        return instance;
    }

    public void setServerUrl(String url)
    {
        // Strips every trailing slash so each endpoint gets exactly one, e.g. base// becomes base,
        // and the strategy endpoint is then base/strategy.
        serverUrl = url == null ? "" : url.replaceAll("/+$", "");
    }

    public String getStrategyUrl()
    {
        return serverUrl + "/strategy";
    }

    public String getBiddingUrl()
    {
        return serverUrl + "/bidding";
    }

    public String getLogUrl()
    {
        return serverUrl + "/log";
    }

    public long getReadyValidTime()
    {
        return 30 * 60 * 1000L;
    }

    //seconds
    public int getLoadTimeout(String placementId)
    {
        // Falls back to 10 seconds when there is no Context or placement id, or when no value is
        // stored under the placement id key.
        Context context = ClientMetadata.getInstance().getContext();
        if (context == null || placementId == null) {
            return DEFAULT_LOAD_TIMEOUT;
        }
        return PrefsUtil.getPreferences(context).getInt(placementId, DEFAULT_LOAD_TIMEOUT);
    }

    public static String getCommonParams()
    {
        return "uid=" + encode(ClientMetadata.getUid())
                + "&app_id=" + encode(WindMillAd.sharedAds().getAppId())
                + "&user_id=" + encode(ClientMetadata.getUserId())
                + "&sdk_version=3.6.1";
    }

    private static String encode(String value)
    {
        // Null parts become empty strings, so the query still carries every key.
        return value == null ? "" : Uri.encode(value);
    }
}
