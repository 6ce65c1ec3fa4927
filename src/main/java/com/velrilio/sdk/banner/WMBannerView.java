/*
 * Loads a banner through a VideoAdController and, on load success, asks it for a ready adapter,
 * which shows the ad inside this FrameLayout. Each load builds a new controller whose load and
 * play callbacks go to the WMBannerAdListener if one is set. Play start becomes onAdShown, while
 * play end and reward are dropped. Load failures, play errors and a failed ready-adapter lookup
 * all reach the listener as onAdLoadError.
 */
package com.velrilio.sdk.banner;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.AdSource;

public class WMBannerView extends FrameLayout {

    /**
     * Null until the first loadAd, which isReady reads as not ready; each loadAd destroys the old
     * controller and stores a new one here.
     */
    private VideoAdController controller;
    private WMBannerAdListener listener;

    public WMBannerView(Context context) {
        super(context);
    }

    /**
     * A new LayoutTransition animates children being added or removed, such as the view the
     * adapter shows into this banner; null turns that off.
     */
    public void setAutoAnimation(boolean autoAnimation) {
        setLayoutTransition(autoAnimation ? new LayoutTransition() : null);
    }

    public void setAdListener(WMBannerAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return controller != null && controller.isReady();
    }

    public void loadAd(final WMBannerAdRequest request) {
        if (controller != null) {
            controller.destroy();
        }
        controller = new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                if (listener != null) {
                    listener.onAdLoadSuccess(placementId);
                }
                // Showing starts as soon as the load succeeds, right after the listener hears of
                // it.
                showAd(placementId);
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onAdLoadError(error, placementId);
                }
            }
        }, new VideoAdController.VideoAdPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isFirst) {
                if (listener != null) {
                    listener.onAdShown(adInfo);
                }
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onAdLoadError(error, placementId);
                }
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                // a banner has no play end
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                if (listener != null) {
                    listener.onAdClicked(adInfo);
                }
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                if (listener != null) {
                    listener.onAdClosed(adInfo);
                }
            }

            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo) {
                // a banner has no reward
            }
        });
        controller.loadAd(request, false);
    }

    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void showAd(final String placementId) {
        controller.getReadyAdapter(new VideoAdController.ControllerCallback() {
            @Override
            public void onReady(AdAdapter adapter, AdSource source) {
                // From a context that is not an Activity, the adapter gets null as its activity,
                // and it gets this view as the place to show the ad.
                Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
                adapter.showInnerAd(activity, WMBannerView.this, source);
            }

            @Override
            public void onError(WindMillError error) {
                // A missing ready adapter after a successful load still reaches the listener as a
                // load error for that placement.
                if (listener != null) {
                    listener.onAdLoadError(error, placementId);
                }
            }
        });
    }
}
