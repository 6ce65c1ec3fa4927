/*
 * Callbacks an AdAdapter uses to report to its controller: load outcomes (success, ready, bidding
 * price, failure, preload timeout) and playback events (start, skip, click, close, play failure,
 * end, reward). Every call carries the AdSource, so one receiver can serve several sources.
 * AdControllerBase.createAdapter attaches the connector through setConnector before an adapter is
 * used.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.strategy.AdSource;

public interface WMAdConnector {
    /**
     * The only callback without an adapter argument, so the source alone identifies which load
     * timed out.
     */
    void notifyPreloadTimeOut(AdSource source, WMAdapterError error);

    void adapterDidLoadAdSuccessAd(AdAdapter adapter, AdSource source);

    void adapterDidLoadAdReady(AdAdapter adapter, AdSource source);

    void adapterDidLoadBiddingPriceSuccess(AdAdapter adapter, AdSource source, String price);

    void adapterDidFailToLoadAd(AdAdapter adapter, AdSource source, WMAdapterError error);

    void adapterDidStartPlayingAd(AdAdapter adapter, AdSource source);

    void adapterDidSkipAd(AdAdapter adapter, AdSource source);

    void adapterDidAdClick(AdAdapter adapter, AdSource source);

    void adapterDidCloseAd(AdAdapter adapter, AdSource source);

    void adapterDidFailToPlayingAd(AdAdapter adapter, AdSource source, WMAdapterError error);

    void adapterDidPlayEndAd(AdAdapter adapter, AdSource source);

    void adapterDidRewardAd(AdAdapter adapter, AdSource source, boolean isReward);
}
