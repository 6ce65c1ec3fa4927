/*
 * Base class for network adapters: subclasses implement readiness checks, bidding, loading,
 * showing and destruction. The base keeps the connector used to report back, a load-success flag
 * with its timestamp, and a transaction id. Controllers create adapters by reflection and set the
 * connector before loading. getSplashEyeAd and getNativeAdDataList return null unless a subclass
 * overrides them.
 */
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.strategy.AdSource;

import java.util.List;
import java.util.Map;

public abstract class AdAdapter {
    private WMAdConnector connector;
    private boolean loadSuccess;
    /**
     * Milliseconds of the last setLoadSuccess(true); 0 before that, and a later false keeps the
     * old time.
     */
    private long adapterReadyTime;
    /**
     * Protected so subclasses can set it; controllers read it through getTransId.
     */
    protected String transId;

    public void setConnector(WMAdConnector connector) {
        this.connector = connector;
    }

    public WMAdConnector getConnector() {
        return connector;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public long getAdapterReadyTime() {
        return adapterReadyTime;
    }

    protected void setLoadSuccess(boolean success) {
        this.loadSuccess = success;
        if (success) {
            adapterReadyTime = System.currentTimeMillis();
        }
    }

    public String getTransId() {
        return transId;
    }

    public abstract boolean isReady(AdSource source);

    public abstract Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdSource source);

    public abstract void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdSource source, boolean isBidding);

    public abstract void showInnerAd(Activity activity, ViewGroup container, AdSource source);

    public abstract void destroy();

    public IWMSplashEyeAd getSplashEyeAd() {
        return null;
    }

    public List<WMNativeAdData> getNativeAdDataList() {
        return null;
    }
}
