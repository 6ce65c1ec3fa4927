/*
 * Runs the preload phase of bidding for a placement. start marks each normal source as a pending
 * preload, arms an optional per-source timeout on the main looper and asks the listener to load
 * the source, passing a callback that records the outcome. Successful loads, and price results for
 * ctc sources, go into loadedSources keyed by AdSource.getUniqueKey. stop cancels every timer and
 * turns later success and failure callbacks into no-ops; destroy also drops the loaded sources.
 */
package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.control.AdControllerBase;
import com.velrilio.sdk.custom.AdAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiddingManager
{
    private final AdControllerBase controller;
    private final List<AdSource> normalSources;
    private final List<AdSource> ctcSources;
    private final int preloadTimeout;
    private final AdLoadManager.AdLoadListener listener;
    private final WindMillAdRequest adRequest;

    /**
     * The handler posts to the main looper, so the timeout runnables run there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout per source; an entry leaves when the source succeeds, fails, finishes or
     * times out, or when the manager stops.
     */
    private final Map<AdSource, Runnable> timers = new HashMap<AdSource, Runnable>();
    /**
     * Keyed by channel id and channel placement id, so a later source with the same key replaces
     * an earlier one.
     */
    private final Map<String, AdSource> loadedSources = new HashMap<String, AdSource>();
    private boolean stopped;

    public interface BiddingResultCallback
    {
        void onLoadSuccess(AdSource source, AdAdapter adapter);

        void onLoadFail(AdSource source, WMAdapterError error, String stage);

        void onLoadFinish(AdSource source);
    }

    private final BiddingResultCallback resultCallback = new BiddingResultCallback()
    {
        @Override
        public void onLoadSuccess(AdSource source, AdAdapter adapter)
        {
            // Results that arrive after stop are ignored, so a stopped round neither marks sources
            // nor fills loadedSources.
            if (stopped) {
                return;
            }
            cancelTimer(source);
            source.setLoadSuccess(true);
            loadedSources.put(source.getUniqueKey(), source);
        }

        @Override
        public void onLoadFail(AdSource source, WMAdapterError error, String stage)
        {
            if (stopped) {
                return;
            }
            cancelTimer(source);
            source.setLoadFailed(true, error);
        }

        @Override
        public void onLoadFinish(AdSource source)
        {
            // Unlike the other two callbacks, this one runs even after stop; it only cancels a
            // timer, and stop has already cleared them all.
            cancelTimer(source);
        }
    };

    public BiddingManager(AdControllerBase controller, List<AdSource> normalSources, List<AdSource> ctcSources, int preloadTimeoutSeconds,
                          AdLoadManager.AdLoadListener listener, WindMillAdRequest request)
    {
        this.controller = controller;
        // Copies both lists so later changes to the caller's lists do not affect this round.
        this.normalSources = new ArrayList<AdSource>(normalSources);
        this.ctcSources = new ArrayList<AdSource>(ctcSources);
        this.preloadTimeout = preloadTimeoutSeconds;
        this.listener = listener;
        this.adRequest = request;
    }

    public void start()
    {
        WMLogUtil.d(WMLogUtil.TAG, "BiddingManager preload " + normalSources.size() + " sources of " + adRequest.getPlacementId());
        for (final AdSource source : normalSources) {
            if (stopped) {
                return;
            }
            source.setPreload(true);
            source.setPreloadPending(true);
            // A timeout of zero or less arms no timer, so a source that never answers is never
            // reported as timed out by this class.
            if (preloadTimeout > 0) {
                Runnable timer = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timers.remove(source);
                        // Reports a timeout only if the source has neither succeeded nor failed
                        // and the controller can receive it; the timer itself sets no flags on the
                        // source.
                        if (!stopped && !source.isPreloadSuccess() && !source.isPreloadFailed() && controller instanceof WMAdConnector) {
                            ((WMAdConnector) controller).notifyPreloadTimeOut(source, new WMAdapterError(
                                    WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage()));
                        }
                    }
                };
                timers.put(source, timer);
                // Converts seconds to a millisecond delay, e.g. 3 seconds gives 3000 ms.
                handler.postDelayed(timer, preloadTimeout * 1000L);
            }
            if (listener != null) {
                listener.onBiddingResult(source, resultCallback);
            }
        }
    }

    public void onPriceResult(AdSource source)
    {
        // Only ctc sources that have already loaded are added; normal sources enter through the
        // success callback instead.
        if (!stopped && source != null && ctcSources.contains(source) && source.isPreloadSuccess()) {
            loadedSources.put(source.getUniqueKey(), source);
        }
    }

    public Map<String, AdSource> getLoadedSources()
    {
        return loadedSources;
    }

    public void stop()
    {
        stopped = true;
        // Passing null removes every pending runnable and message of this handler.
        handler.removeCallbacksAndMessages(null);
        timers.clear();
    }

    public void destroy()
    {
        stop();
        loadedSources.clear();
    }

    private void cancelTimer(AdSource source)
    {
        Runnable timer = timers.remove(source);
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
    }
}
