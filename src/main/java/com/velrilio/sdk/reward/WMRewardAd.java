/*
 * Wraps one VideoAdController for a rewarded video request: loadAd, isReady and show go straight
 * to it. Each of its load and play callbacks, reward included, is forwarded to the
 * WMRewardAdListener under the listener's own names. The listener is read when each callback
 * fires, so one set at any time gets later events, and with none set they are dropped. The play
 * start's first-play flag is not passed on.
 */
package com.velrilio.sdk.reward;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

public class WMRewardAd {

    private final WMRewardAdRequest request;
    private final VideoAdController controller;
    private WMRewardAdListener listener;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
        // Built once and reused for every load and show of this object.
        this.controller = new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                if (listener != null) {
                    listener.onVideoAdLoadSuccess(placementId);
                }
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onVideoAdLoadError(error, placementId);
                }
            }
        }, new VideoAdController.VideoAdPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isFirst) {
                if (listener != null) {
                    listener.onVideoAdPlayStart(adInfo);
                }
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onVideoAdPlayError(error, placementId);
                }
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                if (listener != null) {
                    listener.onVideoAdPlayEnd(adInfo);
                }
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                if (listener != null) {
                    listener.onVideoAdClicked(adInfo);
                }
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                if (listener != null) {
                    listener.onVideoAdClosed(adInfo);
                }
            }

            // The reward details are passed on as they arrive, through onVideoRewarded.
            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo) {
                if (listener != null) {
                    listener.onVideoRewarded(adInfo, rewardInfo);
                }
            }
        });
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the request given at construction; the same request is used each time.
     */
    public void loadAd() {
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
