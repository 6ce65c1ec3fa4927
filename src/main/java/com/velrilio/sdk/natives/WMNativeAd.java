/*
 * Loads native ads through a VideoAdController and exposes the resulting data list. loadAd stores
 * the listener and starts the load; on success the controller is asked for its ready adapter,
 * whose native data list replaces the stored one before onFeedAdLoad fires. Failures of the load
 * or of the ready-adapter lookup go to onError with the placement id. The listener is read only
 * when a callback fires, so a later loadAd call sends pending results to the new listener.
 */
package com.velrilio.sdk.natives;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.strategy.AdSource;

import java.util.ArrayList;
import java.util.List;

public class WMNativeAd {

    private final WMNativeAdRequest request;
    private final VideoAdController controller;
    private NativeAdLoadListener listener;
    /**
     * Starts empty and is replaced, never appended to, on each successful load.
     */
    private List<WMNativeAdData> nativeAdDataList = new ArrayList<WMNativeAdData>();

    public WMNativeAd(Activity activity, WMNativeAdRequest request) {
        this.request = request;
        // The listener reads controller through the enclosing instance when it fires, by which
        // time this assignment has finished.
        this.controller = new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(final String placementId) {
                // Load success only signals readiness; the data are taken from the ready adapter
                // before the listener is told.
                controller.getReadyAdapter(new VideoAdController.ControllerCallback() {
                    @Override
                    public void onReady(AdAdapter adapter, AdSource source) {
                        List<WMNativeAdData> list = adapter.getNativeAdDataList();
                        // A null list from the adapter becomes an empty list, so
                        // getNativeADDataList never returns null.
                        nativeAdDataList = list != null ? list : new ArrayList<WMNativeAdData>();
                        // Without a listener the data are still stored, but nobody is notified.
                        if (listener != null) {
                            listener.onFeedAdLoad(placementId);
                        }
                    }

                    @Override
                    public void onError(WindMillError error) {
                        if (listener != null) {
                            listener.onError(error, placementId);
                        }
                    }
                });
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                if (listener != null) {
                    listener.onError(error, placementId);
                }
            }
        }, null);
    }

    public void loadAd(NativeAdLoadListener listener) {
        this.listener = listener;
        controller.loadAd(request, false);
    }

    /**
     * Returns the stored list itself, not a copy, and it is replaced by the next successful load.
     */
    public List<WMNativeAdData> getNativeADDataList() {
        return nativeAdDataList;
    }

    public interface NativeAdLoadListener {
        void onError(WindMillError error, String placementId);

        void onFeedAdLoad(String placementId);
    }
}
