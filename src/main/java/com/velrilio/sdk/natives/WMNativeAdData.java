/*
 * Abstract contract for one loaded native ad: callers register dislike and video listeners, then
 * either render an express ad and take its view, or bind the ad into a WMNativeAdContainer through
 * a NativeAdBinder. The two nested interfaces carry the callbacks that implementations fire back.
 */
package com.velrilio.sdk.natives;

import android.app.Activity;
import android.view.View;

import com.velrilio.sdk.WindMillError;

import binder.NativeAdBinder;

public abstract class WMNativeAdData {

    public abstract void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback);

    public abstract void setMediaListener(NativeADMediaListener listener);

    public abstract boolean isExpressAd();

    public abstract void render();

    public abstract View getExpressAdView();

    public abstract void connectAdToView(Activity activity, WMNativeAdContainer container, NativeAdBinder binder);

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    public interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoError(WindMillError error);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }
}
