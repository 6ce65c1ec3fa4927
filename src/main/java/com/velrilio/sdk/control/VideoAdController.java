/*
 * Runs the load and show cycle of one video ad placement: it picks a source, loads it through an
 * adapter, relays play and reward events, and reports events along the way. loadAd either reuses a
 * ready ad that is still fresh or filters the request and starts a load that has an overall
 * timeout. An AdLoadManager resolves the list of sources and drives them through its listener,
 * which starts, reuses, prices or checks each source. Adapters answer through the WMAdConnector
 * callbacks. These forward results to the bidding callbacks while strategyResolved is false, and
 * afterwards update readyList and failedErrors to end in success or no-fill. showAd plays the
 * first usable ready source in strategy order. Listener calls and timeouts are posted to one
 * main-looper Handler, so they run on the UI thread in posting order.
 */
package com.velrilio.sdk.control;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.mta.PointEntityBase;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.strategy.AdConfigCache;
import com.velrilio.sdk.strategy.AdLoadManager;
import com.velrilio.sdk.strategy.AdSource;
import com.velrilio.sdk.strategy.AdSourceLoader;
import com.velrilio.sdk.strategy.ApiConfig;
import com.velrilio.sdk.strategy.BiddingManager;
import com.velrilio.sdk.strategy.FrequencyRecorder;
import com.velrilio.sdk.strategy.JsonRequester;
import com.velrilio.sdk.strategy.LoadConfig;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.core.AdapterRegistry;
import com.velrilio.sdk.core.AdapterResolver;
import com.velrilio.sdk.core.EventReporter;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.reward.WMRewardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Holds the state of one load at a time: status, strategies, readyList, loadId and the two phase
 * callbacks. A new load replaces that state rather than running beside the old one.
 */
public class VideoAdController extends AdControllerBase implements WMAdConnector {
    /**
     * Replaced by every internalLoadAd and stamped with the current loadId before each adapter
     * call, so event reports and adapters see the request of the latest load.
     */
    private WindMillAdRequest adRequest;

    private VideoAdLoadListener loadListener;
    private VideoAdPlayListener playListener;
    private Handler handler;
    /**
     * Failures of the current load, keyed by source name plus "-" plus channel placement id.
     * No-fill is declared when the number of keys equals strategies.size(), so two sources sharing
     * both values count as one entry.
     */
    private Map<String, WMAdapterError> failedErrors;
    private AdLoadManager strategyLoader;
    /**
     * Set by the load manager while sources are still being bid on. Failures and successes of
     * preload and bidding sources are forwarded here until strategyResolved turns true.
     */
    private BiddingManager.BiddingResultCallback biddingResultCallback;
    /**
     * Price callback for header-bidding sources. It is cleared when strategies resolve or the load
     * errors, so later price results are dropped.
     */
    private AdLoadManager.PriceCallback priceCallback;
    /**
     * A fresh UUID for every internalLoadAd. It is the empty string until the first load, and it
     * is attached to most reported events.
     */
    private String loadId;
    /**
     * Wall-clock time at which status became Ready; 0 means no fresh ready ad. loadAd compares its
     * age with ApiConfig's ready valid time.
     */
    private long readyTimeMillis;//广告ready的时间
    private final String placementId;
    /**
     * Message code for the whole-load timeout. There is at most one pending per load, and it is
     * removed on success, on failure and in notifyLoadFail.
     */
    private final int loadTimeoutMessage = 1000;
    /**
     * Message code for the timeout of a single source. The AdSource rides in msg.obj, so
     * removeMessages(what, source) cancels the timer of that one source and leaves the others
     * running.
     */
    private final int strategyTimeoutMessage = 2000;
    /**
     * Fallback source timeout in milliseconds, used when a source's getLoadTimeout() returns 0.
     */
    private long strategyTimeoutMillis = 15000L;
    /**
     * Taken from the show params and attached to the click, close and reward events and to events
     * sent through reportPointEvent. A show with null params keeps the values from the previous
     * show.
     */
    private String sceneId;
    private String sceneDesc;

    /**
     * Collections start empty and status keeps the value set by the base class, so isReady and
     * getReadyAdapter report not ready until a load finishes.
     */
    public VideoAdController(WindMillAdRequest request, VideoAdLoadListener loadListener, VideoAdPlayListener playListener) {
        this.loadId = "";
        this.loadListener = loadListener;
        this.playListener = playListener;
        this.strategies = new ArrayList<AdSource>();
        this.readyList = new HashMap<String, AdSource>();
        this.failedErrors = new HashMap<String, WMAdapterError>();
        this.adRequest = request;
        this.placementId = request.getPlacementId();
        this.readyTimeMillis = 0;
        // Bound to the main looper, so timeout handling and every posted listener call run on the
        // UI thread, one after another.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case loadTimeoutMessage:
                        // Acts only while still loading. Once onAdapterLoaded has moved status to
                        // Ready, a late timeout message does nothing.
                        if (status == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                            // Before failing the load, the current source gets one chance to
                            // deliver a result that is already available, in case its callback has
                            // not reached the controller.
                            AdSource source = getCurrentSource();
                            if (source != null) {
                                // getBiddingType() 1 with getLoadType() 1 retries
                                // adapterInitAndLoad. That returns true only when an
                                // already-loaded adapter was reused, so a fresh load started there
                                // still falls through to the timeout failure.
                                if (source.getBiddingType() == 1) {
                                    if (source.getLoadType() == 1) {
                                        if (adapterInitAndLoad(source)) {
                                            return;
                                        }
                                    } else if (source.getLoadType() == 0) {
                                        if (source.isPreloadSuccess()) {
                                            adapterDidLoadAdSuccessAd(getAdapter(source), source);
                                            return;
                                        }
                                    }
                                } else if (source.isPreload()) {
                                    // The pending flag is cleared first because
                                    // adapterDidLoadAdSuccessAd otherwise takes a pending preload
                                    // success as a consumed flag and returns without notifying.
                                    if (source.isPreloadSuccess()) {
                                        source.setPreloadPending(false);
                                        adapterDidLoadAdSuccessAd(getAdapter(source), source);
                                        return;
                                    }
                                } else {
                                    AdAdapter adAdapter = getAdapter(source);
                                    if (adAdapter != null) {
                                        // A plain source whose adapter already reports success
                                        // goes straight to onAdapterLoaded, which skips the
                                        // strategies and shouldNotifySuccess checks of
                                        // adapterDidLoadAdSuccessAd.
                                        if (adAdapter.isLoadSuccess()) {
                                            onAdapterLoaded(adAdapter, source);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Nothing could be salvaged. Loading stops, the timeout is reported,
                            // then state is reset to None before the failure reaches the load
                            // listener.
                            if (strategyLoader != null) {
                                strategyLoader.stopLoading();
                            }
                            reportLoadTimeout(adRequest, strategies, loadId);
                            resetState();
                            reportLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);
                        }
                        break;
                    case strategyTimeoutMessage:
                        try {
                            Object object = msg.obj;
                            // Any other obj is ignored. A matching source is failed with the
                            // channel timeout error and a null adapter, which runs the normal
                            // failure path and may promote the next source or end in no-fill.
                            if (object instanceof AdSource) {
                                AdSource source = (AdSource) object;
                                WMAdapterError wmAdapterError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                adapterDidFailToLoadAd(null, source, wmAdapterError);
                            }
                        } catch (Throwable throwable) {
                            // Catching Throwable keeps an exception from the failure path off the
                            // main looper, where it would otherwise crash the app.
                            WMLogUtil.e("loadAd strategy name" + throwable.getMessage());
                        }
                        break;
                }
            }
        };
    }

    public void destroy() {
        if (handler != null) {
            // Passing null removes every pending message and runnable of this handler: both
            // timeout kinds and any queued listener calls.
            handler.removeCallbacksAndMessages(null);
        }
        List<AdSource> strategies = this.strategies;
        if (strategies != null) {
            for (AdSource strategy : strategies) {
                // Each strategy's adapter is unregistered before it is destroyed, so
                // AdapterRegistry does not keep a destroyed adapter.
                AdAdapter adapter = getAdapter(strategy);
                if (adapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adapter.getClass().getSimpleName());
                    AdapterRegistry.getInstance().unregister(adapter);
                    adapter.destroy();
                }
            }
        }
        if (strategyLoader != null) {
            strategyLoader.destroyBiddingManager();
        }
        // The handler itself stays usable, so adapter callbacks that arrive after destroy still
        // post, but they find null listeners and notify no one.
        loadListener = null;
        playListener = null;
        release();
    }

    public void loadAd(WindMillAdRequest request, boolean autoLoad) {
        // A cached ad is reused only if isReady() passes and it became ready less than
        // getReadyValidTime() milliseconds ago. For example, ready at 10000 and now 14000 gives an
        // age of 4000, which is reused only if the valid time exceeds 4000.
        boolean isReady = isReady();
        WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------是否存在ready广告:" + isReady);
        if (isReady) {
            long readyValidity = ApiConfig.getInstance().getReadyValidTime();
            boolean isInValidity = (System.currentTimeMillis() - readyTimeMillis) < readyValidity;
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------已ready广告是否在有效期:" + readyValidity);
            if (isInValidity) {
                reportCachedLoad(request);
                // Success is posted, not called directly, so the listener hears it after loadAd
                // returns even when no network load happens.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener != null) {
                            loadListener.onVideoAdLoadSuccess(placementId);
                        }
                    }
                });
            } else {
                // A stale ready ad is not cleared here. The new load's beginLoad resets the
                // timestamp, and onAdapterLoaded or the failure path decides the new status.
                handleFilterResult(request, autoLoad);
            }
        } else {
            handleFilterResult(request, autoLoad);
        }
    }

    public void showAd(final Activity activity, final HashMap<String, String> params) {
        // getRootWindowInsets() exists only from API 23, so older devices skip storing the insets
        // in ClientMetadata.
        if (activity != null && Build.VERSION.SDK_INT >= 23) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                ClientMetadata.getInstance().setWindInsets(windowInsets);
            }
        }

        // Every adapter in getAdapterMap() is registered before a source is chosen.
        // adapterDidCloseAd unregisters the adapter that was shown.
        if (getAdapterMap() != null) {
            for (AdAdapter adapter : getAdapterMap().values()) {
                AdapterRegistry.getInstance().register(adapter);
            }
        }

        getReadyAdapter(new ControllerCallback() {
            @Override
            public void onReady(final AdAdapter adapter, final AdSource source) {
                if (adapter != null) {
                    // Status leaves Ready and readyTimeMillis is zeroed before the show is posted,
                    // so isReady() and the cached path of loadAd reject this ad from now on.
                    status = AdStatus.AdStatusPlaying;
                    readyTimeMillis = 0L;
                    // The chosen source's load flags are reset so that it can take part in a later
                    // load.
                    source.resetStatus();
                    if (params != null) {
                        sceneId = params.get("scene_id");
                        sceneDesc = params.get("scene_desc");
                        // The whole params map is passed to the source, while only "scene_id" and
                        // "scene_desc" are kept on the controller for event reporting.
                        source.setShowOptions(params);
                    }
                    reportPointEvent(null, "vopen", source);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // showInnerAd runs on the main thread. Play progress returns through
                            // the adapterDid... callbacks below.
                            adapter.showInnerAd(activity, null, source);
                        }
                    });
                } else {
                    // onReady is never given a null adapter by getReadyAdapter; this branch
                    // reports and surfaces a not-found-adapter play error if it happens anyway.
                    WindMillError notFoundAdapterError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                    reportError(null, "play", notFoundAdapterError.getErrorCode(), "", notFoundAdapterError.getMessage());
                    notifyPlayError(notFoundAdapterError);
                }
            }

            @Override
            public void onError(WindMillError error) {
                reportError(null, "play", error.getErrorCode(), "", error.getMessage());
                notifyPlayError(error);
            }
        });
    }

    private void internalLoadAd(WindMillAdRequest request) {
        // A new load id per attempt lets events and adapter callbacks be tied to this load.
        // Sources store it through setLoadId when they start.
        loadId = UUID.randomUUID().toString();
        adRequest = request;
        adRequest.setLoadId(loadId);
        // false marks the bidding phase. Until onStrategyResolved or onAdLoadError sets it again,
        // adapter results go to the bidding and price callbacks instead of the waterfall logic.
        strategyResolved = false;
        biddingResultCallback = null;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        // The manager and its listener are built once and reused by every later load of this
        // controller.
        if (strategyLoader == null) {
            strategyLoader = new AdLoadManager(this, new AdLoadManager.AdLoadListener() {

                @Override
                public void onStrategyResolved(List<AdSource> strategies, LoadConfig loadConfig) {
                    strategyResolved = true;
                    // Once strategies are fixed no more prices are expected. strategies and
                    // loadConfig are replaced by the manager's list and config.
                    priceCallback = null;
                    VideoAdController.this.strategies = strategies;
                    VideoAdController.this.loadConfig = loadConfig;
                }

                @Override
                public void onBiddingResult(AdSource strategy, BiddingManager.BiddingResultCallback callback) {
                    // Stored so that adapter success or failure of this source during bidding can
                    // be sent back. The source is loaded with isBidding false, that is, as a real
                    // ad load.
                    biddingResultCallback = callback;
                    loadBiddingPrice(strategy, false);
                }

                @Override
                public void requestPrice(AdSource strategy, AdLoadManager.PriceCallback callback) {
                    // Loads the source with isBidding true. Its price returns through
                    // adapterDidLoadBiddingPriceSuccess and a failure through
                    // priceCallback.onPriceFail.
                    priceCallback = callback;
                    loadBiddingPrice(strategy, true);
                }

                @Override
                public void onSourceLoad(AdSource strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // Preload sources already started loading, so only their recorded outcome is
                    // inspected. Other sources get an adapter and a load now.
                    if (strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onSourceWon(final AdSource strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // Backup sources are inspected like preload ones instead of being loaded
                    // again.
                    if (strategy.isBackup() || strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onSourceError(AdSource strategy, WindMillError error) {
                    // Manager errors become adapter errors with a null adapter, so they take the
                    // same failure path as failed adapter loads.
                    WMAdapterError wmAdapterError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                    adapterDidFailToLoadAd(null, strategy, wmAdapterError);
                }

                @Override
                public Map<String, String> getHeaderBiddingOptions(AdSource strategy) {
                    return loadBidToken(strategy);
                }

                // Marking strategies resolved here makes late adapter callbacks use the waterfall
                // path, where sources are checked against the current strategies list.
                @Override
                public void onAdLoadError(WindMillError error, String placementId) {
                    strategyResolved = true;
                    priceCallback = null;
                    resetState();
                    reportLoadError(error, null);
                }
            });
        }
        // The load manager's work starts here; all results come back asynchronously through the
        // listener above.
        strategyLoader.loadStrategy(adRequest, this);
    }

    private void notifyLoadFail(final WindMillError error) {
        if (handler != null) {
            // Any pending whole-load timeout is removed, including when this call comes from a
            // filter rejection and not from a running load.
            handler.removeMessages(loadTimeoutMessage);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onVideoAdLoadFail(error, placementId);
                    }
                }
            });
        }
    }

    private void reportLoadError(WindMillError error, AdSource strategy) {
        try {
            // The waterfall is read from the manager when one exists and is null otherwise.
            // Reporting runs before the listener call, and an exception from it is printed and
            // also skips that call.
            AdLoadManager strategyLoader = this.strategyLoader;
            reportLoadFailure(strategy, strategyLoader != null ? strategyLoader.getWaterfall() : null, loadId, adRequest, error);
            notifyLoadFail(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFilterResult(WindMillAdRequest request, boolean autoLoad) {
        // Only WindFilterKeepGoing starts a load. The other handled results each map to one load
        // error that goes straight to the listener without changing status.
        AdFilterResult filterResult = filterRequest(request);
        switch (filterResult) {
            case WindFilterKeepGoing: //校验通过
                WMLogUtil.i("WindFilterKeepGoing");
                beginLoad(request, autoLoad);
                break;
            case WindFilterInit: //没有初始化
                WMLogUtil.e("WindFilterInit");
                notifyLoadFail(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
        }
    }

    public void beginLoad(WindMillAdRequest adRequest, boolean autoLoad) {
        // Status goes to Loading before the timeout is scheduled and the load begins, so a timeout
        // or callback that runs early still sees Loading.
        status = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(adRequest.getUserId());
        long taskTimeout = ApiConfig.getInstance().getLoadTimeout(adRequest.getPlacementId());
        // The configured timeout is in seconds: a value of 5 schedules the timeout message after
        // 5000 ms.
        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutMessage), taskTimeout * 1000L);
        // Clearing failures and strategies before the new load keeps the no-fill count,
        // failedErrors size against strategies size, from mixing two loads.
        failedErrors.clear();
        strategies.clear();
        readyTimeMillis = 0L;
        this.autoLoad = autoLoad;
        internalLoadAd(adRequest);
    }

    protected void resetState() {
        // failedErrors and the strategies list are kept here. Only status, the ready set and each
        // source's load flags are reset.
        status = AdStatus.AdStatusNone;
        readyList.clear();
        readyTimeMillis = 0;
        if (strategies != null) {
            for (AdSource adSource : strategies) {
                adSource.resetStatus();
            }
        }
    }

    private void checkLoadStatus(AdSource strategy) {
        // Three outcomes: a recorded success goes down the success path, a recorded failure goes
        // down the failure path, and a source still loading gets no action here.
        if (strategy.isPreloadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isPreloadFailed()) {
            WMAdapterError error = strategy.getPreloadAdapterError();
            // A failed preload without a stored error still gets a generic adapter-load error, so
            // the failure path never receives null.
            if (error == null) {
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    public boolean isReady() {
        try {
            // Only status Ready can return true. While loading, playing or after a reset this
            // returns false even if some adapter holds an ad.
            if (status != AdStatus.AdStatusReady) {
                return false;
            }
            // The first source in strategy order that is in readyList, not expired, allowed by the
            // frequency check and ready in its adapter makes this true. containsValue scans the
            // whole map for each source.
            for (AdSource source : strategies) {
                WindMillError frequencyCtrlResult = AdSourceLoader.checkFrequency(source);
                WMLogUtil.d(WMLogUtil.TAG, source.getName() + "------------isReady(isExpired)------------" + source.isExpired());
                if (readyList.containsValue(source) && !source.isExpired() && frequencyCtrlResult == null) {
                    AdAdapter adapter = getAdapter(source);
                    if (adapter != null && adapter.isReady(source)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<AdInfo> getReadyAdInfos() {
        try {
            // Returns null when not Ready or when nothing is ready. It can also return an empty
            // list when every ready source has expired.
            if (status != AdStatus.AdStatusReady) {
                return null;
            }
            if (readyList != null && readyList.size() > 0) {
                List<AdInfo> adInfos = new ArrayList<AdInfo>();
                // Order follows HashMap iteration of readyList, not strategy order, so the first
                // AdInfo is not necessarily the ad showAd would play.
                for (Map.Entry<String, AdSource> entry : readyList.entrySet()) {
                    AdSource source = entry.getValue();
                    if (!source.isExpired()) {
                        AdInfo adInfo = new AdInfo(source);
                        adInfo.fillData(adRequest);
                        adInfos.add(adInfo);
                    }
                }
                return adInfos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when an adapter that had already loaded is reused and success is delivered
     * inside this call. A fresh load, or any failure, returns false, and the result of a fresh
     * load arrives later through adapter callbacks.
     */
    public boolean adapterInitAndLoad(AdSource strategy) {
        try {
            strategy.setLoadStarted(true);
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            // Without an adapter class name the source fails at once with not-found-adapter, which
            // may move the waterfall to the next source.
            if (TextUtils.isEmpty(adapterClass)) {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            AdAdapter adapter = createAdapter(adRequest, strategy, adapterClass, this);
            if (adapter != null) {
                // An adapter that fails its init check is failed with that init error and is not
                // loaded.
                WMAdapterError initError = checkAdapterInit(adapter, strategy);
                if (initError != null) {
                    adapterDidFailToLoadAd(adapter, strategy, initError);
                    return false;
                }
                // The load id is stamped on both the request and the source before the start
                // events are reported, so these events carry the current load.
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                reportLoadStart(strategy);
                reportAdapterLoad(adRequest, adapter, strategy, loadId);
                // the adapter's earlier ready state is outdated once the source's expire time has passed
                boolean isReadyExpired = strategy.getReadyExpireTime() > 0
                        && System.currentTimeMillis() - adapter.getAdapterReadyTime() > strategy.getReadyExpireTime();
                WMLogUtil.i(WMLogUtil.TAG, System.currentTimeMillis() - adapter.getAdapterReadyTime()
                        + "------------adapterInitAndLoad---------" + strategy.getReadyExpireTime());
                // A reading of getReadyExpireTime() of 0 or less turns off the expiry check. For
                // example, with an expire time of 600000 and an adapter ready 700000 ms ago, the
                // state counts as expired.
                if (strategy.isHeaderBidding()) {
                    if (adapter.isLoadSuccess()) {
                        // A header-bidding adapter whose ready state has expired fails the source
                        // instead of loading again.
                        if (isReadyExpired) {
                            adapterDidFailToLoadAd(adapter, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(),
                                    "HB广告源加载后虽然处于Ready状态,但是已过期"));
                            return false;
                        }
                        WMLogUtil.i("HB广告源Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getChannelPlacementId());
                        // A reused header-bidding adapter goes straight to success without a ready
                        // event, unlike the non-bidding branch below.
                        adapterDidLoadAdSuccessAd(adapter, strategy);
                        return true;
                    }
                    // A header-bidding adapter that is not loaded falls through to the fresh load
                    // below.
                    WMLogUtil.i("HB广告源加载后但是不是Ready状态:" + strategy.getName() + ":" + strategy.getChannelPlacementId());
                } else if (adapter.isLoadSuccess() && !isReadyExpired) {
                    WMLogUtil.i("Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getChannelPlacementId());
                    // For a non-bidding source, a fresh reused adapter records the ready event and
                    // the strategy cache entry before taking the success path.
                    adapterDidLoadAdReady(adapter, strategy);
                    adapterDidLoadAdSuccessAd(adapter, strategy);
                    return true;
                }
                // Every path that has not returned ends here: a fresh load under a source timeout.
                loadInnerAdWithTimeout(strategy, adapter);
            } else {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            // Any exception during resolution, creation or load start becomes a failure of this
            // source with the request error code and the exception message.
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * Builds an adapter for the source and asks it for header-bidding options using the shared
     * activity. It returns null when there is no adapter class, no adapter, or an exception.
     */
    public Map<String, String> loadBidToken(AdSource strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClass)) {
                return null;
            }
            AdAdapter adapter = createAdapter(adRequest, strategy, adapterClass, this);
            if (adapter != null) {
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                return adapter.loadBidding(WindMillAd.sharedAds().getActivity(), adRequest, strategy);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void getReadyAdapter(ControllerCallback callback) {
        // Checks run in order: status Ready, a non-empty strategy list, then a non-empty ready
        // set. Each check reports its own error.
        if (status != AdStatus.AdStatusReady) {
            WMLogUtil.e("status not ready  is " + status);
            if (callback != null) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        if (strategies.isEmpty()) {
            WMLogUtil.e("strategies is empty");

            if (callback != null) {
                callback.onError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }
        if (readyList.isEmpty()) {
            WMLogUtil.e("readyList is empty");

            if (callback != null) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        WindMillError lastError = null;
        // lastError is overwritten by the frequency check of every source walked, ready or not.
        // The final error is therefore the frequency result of the last source walked, and is not
        // tied to the ready source that was rejected.
        for (AdSource source : strategies) {
            lastError = AdSourceLoader.checkFrequency(source);
            if (readyList.containsValue(source)) {
                WindMillError playError;
                // For example, with strategies [A, B] where A is ready but expired and B is not
                // ready, A is reported as expired. If B passes the frequency check, lastError ends
                // null and the callback gets ERROR_AD_NOT_READY.
                if (!source.isExpired() && lastError == null) {
                    AdAdapter adapter = getAdapter(source);
                    if (adapter != null && adapter.isReady(source)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyAdapter isReady true " + source.getName() + " load Id " + loadId);
                        if (callback != null) {
                            callback.onReady(adapter, source);
                            return;
                        }
                        // With a null callback a usable source is not a stopping point, so the
                        // loop goes on and may still report errors for later ready sources.
                        continue;
                    }
                    playError = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                } else if (lastError != null) {
                    playError = lastError;
                } else {
                    playError = WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                }
                // Each ready source that cannot play is reported individually, even though the
                // callback gets only one error at the end.
                reportError(source, "play", playError.getErrorCode(), "", playError.getMessage());
            }
        }

        if (callback != null) {
            if (lastError != null) {
                callback.onError(lastError);
            } else {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    private String buildFailureJson() {
        List<Map<String, String>> errorList = new ArrayList<Map<String, String>>();
        // The keys are first copied into a separate set, and the loop walks that copy, so the
        // iteration does not run over the live map's key set.
        Set<String> allStrategyKeys = new CopyOnWriteArraySet<String>(failedErrors.keySet());
        Iterator<String> iterator = allStrategyKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            WMAdapterError error = failedErrors.get(key);
            if (error != null) {
                Map<String, String> item = new HashMap<String, String>();
                // Every entry becomes a one-key map from "name-placementId" to the error text. The
                // list of those maps is what JSONSerializer turns into the no-fill message.
                item.put(key, error.toString());
                errorList.add(item);
            }
        }
        return JSONSerializer.Serialize(errorList);
    }

    @Override
    public void notifyPreloadTimeOut(AdSource strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        // A preload timeout takes the same path as a failed adapter load, with the adapter looked
        // up for the source.
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    private void loadInnerAdWithTimeout(final AdSource strategy, final AdAdapter adapter) {
        // An older timer for the same source is removed first, so reloading a source does not
        // leave two timeouts that would fail it twice.
        handler.removeMessages(strategyTimeoutMessage, strategy);
        Message message = Message.obtain(handler, strategyTimeoutMessage, strategy);
        // getLoadTimeout() is in seconds: 8 schedules the timeout after 8000 ms, and 0 falls back
        // to strategyTimeoutMillis.
        if (strategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(message, strategy.getLoadTimeout() * 1000L);
        } else {
            handler.sendMessageDelayed(message, strategyTimeoutMillis);
        }
        // The timer is queued before the load is posted, so the timeout is already counting when
        // the adapter starts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, strategy, false);
            }
        });
    }

    /**
     * Bidding-phase load without a source timeout of its own. Failures go to the price or bidding
     * callback instead of the waterfall failure path.
     */
    private void loadBiddingPrice(final AdSource strategy, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClass)) {
                notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final AdAdapter adapter = createAdapter(adRequest, strategy, adapterClass, this);
            if (adapter != null) {
                // The load start is reported before the adapter is asked to load, matching
                // adapterInitAndLoad.
                reportLoadStart(strategy);
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, strategy, isBidding);
                    }
                });
            } else {
                notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    private void notifyLoadResult(boolean isBidding, AdSource strategy, WMAdapterError adapterError) {
        // isBidding true means a price request, so failure goes to priceCallback. Otherwise it is
        // a full load made during bidding, and it is reported to biddingResultCallback with the
        // "ready" stage.
        if (isBidding) {
            if (priceCallback != null) {
                priceCallback.onPriceFail(strategy, adapterError);
            }
        } else {
            if (biddingResultCallback != null) {
                biddingResultCallback.onLoadFail(strategy, adapterError, "ready");
            }
        }
    }

    private void reportLoadStart(AdSource strategy) {
        EventReporter.report("load", adRequest, strategy, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntity = (PointEntityWind) o;
                    pointEntity.setLoad_id(loadId);
                    pointEntity.setIs_out_sdk("1");
                    pointEntity.setAuto_load(autoLoad ? "1" : "0");
                    // The execution scene is "0" once strategies have resolved and "1" during the
                    // bidding phase; reportError and the ready event set it the same way.
                    pointEntity.setExecution_scene(strategyResolved ? "0" : "1");
                    if (loadConfig != null) {
                        pointEntity.setLoad_model(String.valueOf(loadConfig.loadModel));
                        pointEntity.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                    }
                    HashMap<String, String> customOptions = new HashMap<String, String>();
                    // Both flags are negations: is_minor is "1" when isAdult() is false, and
                    // is_unpersonalized is "1" when isPersonalized() is false.
                    customOptions.put("is_minor", PrivacySettings.getInstance().isAdult() ? "0" : "1");
                    customOptions.put("is_unpersonalized", PrivacySettings.getInstance().isPersonalized() ? "0" : "1");
                    pointEntity.setOptions(customOptions);
                }
            }
        });
    }

    private void reportPointEvent(final AdAdapter adapter, final String name, final AdSource source) {
        EventReporter.report(name, adRequest, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntity = (PointEntityWind) o;
                    // The load id is taken from the source, so a source shown after a newer load
                    // started keeps the id of the load that produced it.
                    pointEntity.setLoad_id(source.getLoadId());
                    pointEntity.setScene_id(sceneId);
                    pointEntity.setScene_desc(sceneDesc);
                    pointEntity.setEcpm(String.valueOf(source.getEcpm()));
                    pointEntity.setSub_category(String.valueOf(source.getSubCategory()));
                    if (loadConfig != null) {
                        pointEntity.setLoad_model(String.valueOf(loadConfig.loadModel));
                        pointEntity.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                    }
                    appendAdapterInfo(adapter, pointEntity);
                }
            }
        });
    }

    private void reportError(final AdSource source, final String event_name, final int code, final String subCode, final String message) {
        EventReporter.reportError("error", event_name, adRequest, source, code, subCode, message, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntity = (PointEntityWind) o;
                    // Uses the controller's current loadId at the time of reporting, unlike
                    // reportPointEvent, which uses the source's own id.
                    pointEntity.setLoad_id(loadId);
                    pointEntity.setExecution_scene(strategyResolved ? "0" : "1");
                }
            }
        });
    }

    public void onAdapterLoaded(final AdAdapter adapter, final AdSource source) {
        if (adapter != null) {
            // The ready time is copied only when an adapter is given; the timeout handler and
            // success path may pass a null adapter.
            source.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }
        // The ready report and stopLoading run on every call, including late arrivals after the
        // load already turned Ready.
        reportStrategyReady(adRequest, strategies, source, loadId);
        if (strategyLoader != null) {
            strategyLoader.stopLoading();
        }
        if (readyList != null) {
            // Sources are added to readyList before the status checks, so a later-finishing source
            // still becomes showable even though the listener is not told again.
            readyList.put(source.getUniqueKey(), source);
        }
        if (status == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            return;
        }
        // After a timeout reset or another non-loading state, a late success is kept in readyList
        // but status is not moved to Ready, so isReady() stays false.
        if (status != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        status = AdStatus.AdStatusReady;
        // Only the first success of a load moves status to Ready, cancels the load timeout and
        // starts the freshness clock used by loadAd.
        handler.removeMessages(loadTimeoutMessage);
        readyTimeMillis = System.currentTimeMillis();
        reportLoadSuccess(adapter, source, loadId, adRequest);

        // Loads started with autoLoad true become Ready quietly, with no success call to the load
        // listener.
        if (!autoLoad) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onVideoAdLoadSuccess(placementId);
                    }
                }
            });
        }
    }

    private void postThirdPartyReport(AdSource strategy, String transId) {
        // Runs only when the source carries a reward callback URL. It is sent for both rewarded
        // and unrewarded outcomes, and only logs the result.
        final String url = strategy.getRewardCallbackUrl();
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONObject object = new JSONObject();
                object.put("userId", adRequest.getUserId());
                object.put("placementId", adRequest.getPlacementId());
                object.put("ecpm", strategy.getEcpm());
                object.put("loadId", strategy.getLoadId());
                object.put("channelId", strategy.getChannelId());
                object.put("thirdAppId", strategy.getThirdAppId());
                object.put("thirdPlacementId", strategy.getChannelPlacementId());
                object.put("thirdTransId", transId);
                object.put("sdkVersion", "3.6.1");
                object.put("uid", ClientMetadata.getUid());
                object.put("custom", JSONSerializer.Serialize(adRequest.getOptions()));

                // For channel id 22 only, an "adnNetworkRitId" extra option, when present, is
                // added as thirdRealPlacementId.
                if (strategy.getChannelId() == 22 && strategy.getExtraOptions() != null) {
                    Object ritId = strategy.getExtraOptions().get("adnNetworkRitId");
                    if (ritId != null) {
                        object.put("thirdRealPlacementId", String.valueOf(ritId));
                    }
                }
                StringBuilder builder;
                // The common params are joined with "?" when the URL has no query yet and with "&"
                // when it already has one, so existing query parameters are kept.
                if (url.indexOf('?') == -1) {
                    builder = new StringBuilder();
                    builder.append(url);
                    builder.append("?");
                    builder.append(ApiConfig.getCommonParams());
                } else {
                    builder = new StringBuilder();
                    builder.append(url);
                    builder.append("&");
                    builder.append(ApiConfig.getCommonParams());
                }
                JsonRequester.post(builder.toString(), object.toString(), new JsonRequester.JsonRequestCallback() {
                    @Override
                    public void onSuccess() {
                        WMLogUtil.d("WMJsonRequest------------onSuccess");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        WMLogUtil.d("WMJsonRequest------------onErrorResponse:" + error.toString());
                    }
                });
            } catch (Throwable e) {
                // JSON build or request errors are printed only; reward delivery to the play
                // listener does not depend on this post.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void adapterDidFailToLoadAd(final AdAdapter adapter, final AdSource source, final WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + source.getName() + "], error = [" + error + "]");
        // During the bidding phase a failure only goes back to the manager: header-bidding sources
        // through the price callback, preload sources through the bidding callback. Other sources
        // are dropped without a report.
        if (!strategyResolved) {
            if (source.isHeaderBidding()) { //竞价：返回失败
                if (priceCallback != null) {
                    priceCallback.onPriceFail(source, error);
                }
            } else if (source.isPreload()) {
                if (biddingResultCallback != null) {
                    biddingResultCallback.onLoadFail(source, error, "ready");
                }
            }
            return;
        }
        // A source already marked as a failed preload is not reported again, but it still takes
        // the failure path below.
        if (!source.isPreloadFailed()) {
            reportError(source, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }

        if (strategies != null) {
            // A source missing from the current strategies list belongs to an earlier load; its
            // failure is reported but does not affect this load.
            if (!strategies.contains(source)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
        }
        // The source timer is removed before the failure is recorded, so a timeout cannot fail the
        // same source a second time.
        handler.removeMessages(strategyTimeoutMessage, source);
        failedErrors.put(source.getName() + "-" + source.getChannelPlacementId(), error);
        source.setLoadFailed(true, error);
        // A pending backup or preload source only has its pending flag cleared. The waterfall does
        // not advance and no-fill is not checked on this call.
        if (source.isBackup()) {
            if (source.isBackupPending()) {
                source.setBackupPending(false);
                return;
            }
        } else if (source.isPreload()) {
            if (biddingResultCallback != null) {
                biddingResultCallback.onLoadFinish(source);
            }
            if (source.isPreloadPending()) {
                source.setPreloadPending(false);
                return;
            }
        }
        // pickNextSource may hand back a source that can be treated as a success now; otherwise
        // the manager is told this source finished.
        final AdSource nextSource = pickNextSource(strategyLoader, source);
        if (nextSource != null) {
            adapterDidLoadAdSuccessAd(getAdapter(nextSource), nextSource);
        } else {
            if (strategyLoader != null) {
                strategyLoader.onSourceLoaded(source);
            }
            // No-fill needs every strategy to have failed while status is still Loading. For
            // example, with three strategies, failures of A and B give 2, not 3, so loading goes
            // on, and C's failure gives 3 and ends the load.
            if (failedErrors.keySet().size() == strategies.size() && status == AdStatus.AdStatusLoading) {
                readyTimeMillis = 0;//广告ready的时间
                resetState();
                handler.removeMessages(strategyTimeoutMessage);
                handler.removeMessages(loadTimeoutMessage);
                WindMillError nfError = WindMillError.ERROR_AD_NO_FILL;
                // The no-fill error is given the JSON of all recorded failures, and the map is
                // cleared only afterwards so the JSON still has them.
                nfError.setMessage(buildFailureJson());
                failedErrors.clear();
                reportLoadError(nfError, source);
            }
        }
    }

    private void notifyPlayError(final WindMillError error) {
        // Posted so the play listener is always called on the main thread, and skipped if destroy
        // has nulled it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playListener != null) {
                    playListener.onVideoAdPlayError(error, placementId);
                }
            }
        });
    }

    @Override
    public void adapterDidFailToPlayingAd(AdAdapter adapter, AdSource source, WMAdapterError error) {
        try {
            WindMillError playError = WindMillError.ERROR_AD_PLAY;
            // The message becomes a one-entry JSON map from source name to the adapter error. The
            // report uses the adapter's own codes, while the listener gets the generic play error.
            Map<String, WMAdapterError> playErrorMap = new HashMap<String, WMAdapterError>();
            playErrorMap.put(source.getName(), error);
            playError.setMessage(JSONSerializer.Serialize(playErrorMap));
            reportError(source, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            notifyPlayError(playError);
        } catch (Exception e) {
            // If building the message throws, the listener still gets the play error, carrying the
            // exception message instead.
            WindMillError playError = WindMillError.ERROR_AD_PLAY;
            playError.setMessage(e.getMessage());
            notifyPlayError(playError);
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidLoadAdReady(final AdAdapter adapter, final AdSource source) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + source.getName() + "] ");
            // Reports the ready event with the current load id and load config, then caches the
            // source and adapter info with first argument 0; play start uses 1.
            EventReporter.report("ready", adRequest, source, new EventReporter.EventParamsCallback() {
                @Override
                public void fillParams(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntity = (PointEntityWind) o;
                        pointEntity.setLoad_id(loadId);
                        pointEntity.setExecution_scene(strategyResolved ? "0" : "1");
                        if (loadConfig != null) {
                            pointEntity.setLoad_model(String.valueOf(loadConfig.loadModel));
                            pointEntity.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                        }
                        appendAdapterInfo(adapter, pointEntity);
                    }
                }
            });
            AdConfigCache.getInstance().putStrategy(0, adRequest.getPlacementId(), source, getAdapterInfo(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidLoadAdSuccessAd(final AdAdapter adapter, final AdSource source) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + source.getName() + "] " + strategyResolved);
        // During the bidding phase success goes only to the bidding callback and the waterfall
        // logic below does not run.
        if (!strategyResolved) {
            if (biddingResultCallback != null) {
                biddingResultCallback.onLoadSuccess(source, adapter);
            }
            return;
        }
        if (strategies != null) {
            // A success from a source outside the current strategies list belongs to an earlier
            // load and is ignored without changing readyList.
            if (!strategies.contains(source)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
        }
        // Success cancels this source's timer and marks it loaded before the pending checks, so a
        // consumed pending success still leaves the source flagged as loaded.
        handler.removeMessages(strategyTimeoutMessage, source);
        source.setLoadSuccess(true);
        if (source.isBackup()) {
            if (source.isBackupPending()) {
                source.setBackupPending(false);
                return;
            }
        } else if (source.isPreload()) {
            if (biddingResultCallback != null) {
                biddingResultCallback.onLoadFinish(source);
            }
            if (source.isPreloadPending()) {
                source.setPreloadPending(false);
                return;
            }
        }
        // The base class decides from the manager's state whether this success may end the load.
        // If not, the source stays loaded but is not added to readyList here.
        if (!shouldNotifySuccess(strategyLoader, source)) {
            return;
        }
        onAdapterLoaded(adapter, source);
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(AdAdapter adapter, AdSource strategy, String biddingPrice) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + biddingPrice + "]");
        // Price results are forwarded only while a price callback exists; after strategies resolve
        // it is null and late prices are dropped.
        if (priceCallback != null) {
            priceCallback.onPriceSuccess(strategy, biddingPrice);
        }
    }

    @Override
    public void adapterDidSkipAd(AdAdapter adapter, AdSource strategy) {
    }

    @Override
    public void adapterDidStartPlayingAd(AdAdapter adapter, final AdSource source) {
        // Every play start is recorded for frequency control. AdSourceLoader.checkFrequency reads
        // these records when isReady and getReadyAdapter run later.
        FrequencyRecorder.getInstance().record(new FreEntity(source.getChannelId(), adRequest.getPlacementId(), source.getChannelPlacementId()));
        reportPlayEvent("start", source, adRequest);
        // Removing the started source from readyList keeps the same ad from being offered again by
        // isReady or getReadyAdapter.
        if (readyList.containsKey(source.getUniqueKey())) {
            readyList.remove(source.getUniqueKey());
        }
        reportPointEvent(adapter, "start", source);
        AdConfigCache.getInstance().putStrategy(1, adRequest.getPlacementId(), source, getAdapterInfo(adapter));
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportPlayStart(adRequest, source);
                if (playListener != null) {
                    // isFirst is true only the first time this source object starts playing,
                    // because setShown stays set on the source.
                    boolean isFirst = !source.isShown();
                    if (isFirst) {
                        source.setShown(true);
                    }
                    playListener.onVideoAdPlayStart(adInfo, isFirst);
                }
            }
        });
    }

    @Override
    public void adapterDidAdClick(final AdAdapter adapter, final AdSource source) {
        EventReporter.report("click", adRequest, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntity = (PointEntityWind) o;
                    pointEntity.setScene_id(sceneId);
                    pointEntity.setScene_desc(sceneDesc);
                    pointEntity.setLoad_id(loadId);
                    appendAdapterInfo(adapter, pointEntity);
                }
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                // adInfo is refreshed from the request and source before the click listener reads
                // it.
                refreshAdInfo(adRequest, source);
                if (playListener != null) {
                    playListener.onVideoAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidCloseAd(AdAdapter adapter, final AdSource source) {
        // Undoes the registration made in showAd. readyTimeMillis is zeroed so loadAd cannot take
        // the cached path after a close.
        AdapterRegistry.getInstance().unregister(adapter);
        readyTimeMillis = 0L;
        EventReporter.report("close", adRequest, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityBase pointEntity = (PointEntityWind) o;
                    pointEntity.setLoad_id(loadId);
                    pointEntity.setScene_id(sceneId);
                    pointEntity.setScene_desc(sceneDesc);
                }
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshAdInfo(adRequest, source);
                if (playListener != null) {
                    playListener.onVideoAdClosed(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidPlayEndAd(AdAdapter adapter, final AdSource source) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // adInfo is refreshed before the play-end listener reads it, as in the click and
                // close callbacks.
                refreshAdInfo(adRequest, source);
                if (playListener != null) {
                    playListener.onVideoAdPlayEnd(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidRewardAd(final AdAdapter adapter, final AdSource source, final boolean isReward) {
        WMLogUtil.d("adapterDidRewardAd() called with: strategy = [" + source.getName() + "], isReward = [" + isReward + "]");
        // The platform transaction id comes from the adapter and goes into the reward event, the
        // third-party post and the reward info.
        final String transId = getTransId(adapter);
        // The reward event is reported only for a granted reward, while the listener and the
        // callback URL get both outcomes.
        if (isReward) {
            EventReporter.report("reward", adRequest, source, new EventReporter.EventParamsCallback() {
                @Override
                public void fillParams(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntity = (PointEntityWind) o;
                        pointEntity.setScene_id(sceneId);
                        pointEntity.setScene_desc(sceneDesc);
                        pointEntity.setLoad_id(loadId);
                        if (!TextUtils.isEmpty(transId)) {
                            pointEntity.setPlatform_trans_id(transId);
                        }
                    }
                }
            });
        }
        postThirdPartyReport(source, transId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshAdInfo(adRequest, source);
                if (playListener != null) {
                    // The reward info carries the controller's current loadId. This can differ
                    // from source.getLoadId() if a new load started while the ad was playing.
                    WMRewardInfo rewardInfo = new WMRewardInfo(isReward, loadId, transId, adRequest.getUserId());
                    if (source.getCustomData() != null) {
                        rewardInfo.setCustomData(source.getCustomData());
                    }
                    playListener.onVideoAdReward(adInfo, rewardInfo);
                }
            }
        });
    }

    /**
     * Result of getReadyAdapter: onReady with the first usable source, or onError with the reason
     * nothing can be played.
     */
    public interface ControllerCallback {
        void onReady(AdAdapter adapter, AdSource strategy);

        void onError(WindMillError error);
    }

    /**
     * Load outcome for the placement. Both methods are posted to the main thread. Success is not
     * called for loads started with autoLoad true.
     */
    public interface VideoAdLoadListener {
        void onVideoAdLoadSuccess(String placementId);

        void onVideoAdLoadFail(WindMillError error, String placementId);
    }

    /**
     * Play events for the shown ad. Every method is posted to the main thread, and all but the
     * play error receive the controller's adInfo.
     */
    public interface VideoAdPlayListener {

        void onVideoAdPlayStart(AdInfo adInfo, boolean isFirst);

        void onVideoAdPlayError(WindMillError error, String placementId);

        void onVideoAdPlayEnd(AdInfo adInfo);

        void onVideoAdClicked(AdInfo adInfo);

        void onVideoAdClosed(AdInfo adInfo);

        void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo);
    }

}
