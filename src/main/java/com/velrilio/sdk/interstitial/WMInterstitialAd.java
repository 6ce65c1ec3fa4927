/*
 * Wraps one VideoAdController for an interstitial request: loadAd, isReady and show go straight to
 * it, and its load and play callbacks are renamed onto the WMInterstitialAdListener. The listener
 * is looked up when each callback fires, so one set after construction or after loading still gets
 * later events, and with none set events are dropped. Reward events are ignored, and the play
 * start's first-play flag is not passed on.
 */
package com.velrilio.sdk.interstitial;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;

import java.util.HashMap;
import java.util.Map;

public class WMInterstitialAd {

    private final WMInterstitialAdRequest request;
    private final VideoAdController controller;
    private WMInterstitialAdListener listener;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.request = request;
        // Built once here and reused, so every loadAd and show on this object goes through the
        // same controller and its state.
        this.controller = new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                if (listener != null) {
                    listener.onInterstitialAdLoadSuccess(placementId);
                }
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onInterstitialAdLoadError(error, placementId);
                }
            }
        }, new VideoAdController.VideoAdPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isFirst) {
                if (listener != null) {
                    listener.onInterstitialAdPlayStart(adInfo);
                }
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onInterstitialAdPlayError(error, placementId);
                }
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                if (listener != null) {
                    listener.onInterstitialAdPlayEnd(adInfo);
                }
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                if (listener != null) {
                    listener.onInterstitialAdClicked(adInfo);
                }
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                if (listener != null) {
                    listener.onInterstitialAdClosed(adInfo);
                }
            }

            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo) {
                // an interstitial has no reward
            }
        });
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Loads the request given to the constructor; the same request is used on every call.
        controller.loadAd(request, false);
    }

    public boolean isReady() {
        return controller.isReady();
    }

    public void show(Activity activity, Map<String, String> options) {
        // The caller's options are copied into a new HashMap before being handed over, so later
        // changes to the caller's map do not reach the controller; null stays null.
        controller.showAd(activity, options != null ? new HashMap<String, String>(options) : null);
    }
}
