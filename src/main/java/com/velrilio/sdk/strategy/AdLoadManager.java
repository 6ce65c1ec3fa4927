/*
 * Resolves an ad placement's load strategy and then drives its ad sources to loading. loadStrategy
 * tries a bundled asset config first, then a cached response file, then a network strategy
 * request, and each result reaches strategyListener. strategyListener splits sources into client
 * price requests (ctcSources), header-bidding entries (biddingResults) and plain waterfall
 * sources. Price answers, or the timeout posted through timeoutHandler, feed
 * sendNextStrategyRequest, which either posts a bidding request or drops bidding sources locally.
 * dispatchSources reports the final list, indexes it and hands it to a serial, priority or
 * parallel loader, or reports no fill. Per-load lists and maps are instance state cleared by
 * loadStrategy, while three static fields are shared across instances.
 */
package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.sdk.common.network.Networking;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.control.AdControllerBase;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.util.CacheDirUtil;
import com.velrilio.sdk.core.EventReporter;
import com.velrilio.sdk.util.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class AdLoadManager
{
    /**
     * Set to true by every successful strategy result from any instance and never reset in this
     * class, so it only tells whether some strategy has resolved in this process.
     */
    public static boolean strategyLoaded = false;

    /**
     * Maps placement id to strategy group id, written only when a result carries a non-empty group
     * id; shared by all instances and never cleared here.
     */
    public static Map<String, String> placementGroupIds = new HashMap<>();

    /**
     * Config of the latest strategy result; its bidTimeout sets the price-round timer and its
     * loadModel picks the loader in dispatchSources.
     */
    private LoadConfig strategyConfig;
    private BiddingManager biddingManager;

    //bidding数据
    private List<HeaderBidding> biddingResults;

    /**
     * Sources with bidding type 1 and bid mode 1, each priced through loadListener.requestPrice;
     * their count is the number of answers completedSources must reach before the round closes
     * early.
     */
    private List<AdSource> ctcSources;
    /**
     * Non-bidding sources from stage 0/1 results, handed to BiddingManager for preloading while
     * bidding runs when preloadEnabled is set.
     */
    private List<AdSource> normalSources;
    /**
     * The list object last received by strategyListener, not a copy: stage 0/1 handling removes
     * init-failed bidding sources from it, and sendNextStrategyRequest removes all bidding sources
     * before dispatch. Null until the first strategy result.
     */
    private List<AdSource> waterfallSources;
    /**
     * Client price sources that have answered in the current round, by success or failure; cleared
     * when the round starts.
     */
    private List<AdSource> completedSources;

    /**
     * Waterfall of the latest result, sent along with the bidding request; cleared by
     * loadStrategy.
     */
    private Waterfall waterfall;

    private AdLoadListener loadListener;
    private AdSourceLoader adSourceLoader;
    private AdControllerBase adController;

    /**
     * Set by onPriceTimeout so that price answers arriving afterwards are dropped; reset when a
     * price round starts and by loadStrategy.
     */
    private boolean timedOut;

    /**
     * Adapter errors keyed as "<source name>-<channel placement id>", e.g. "A-123"; a later error
     * for the same key replaces the earlier one. buildLoadErrorsJson turns them into the no-fill
     * message.
     */
    private Map<String, WMAdapterError> loadErrors;

    /**
     * Placements whose bundled asset config was already used in this process; once marked, later
     * loads go to cache or network instead.
     */
    private static Map<String, Boolean> assetLoadedPlacements = new HashMap<>();
    private WindMillAdRequest adRequest;

    /**
     * Stage number of the latest result as text, reported with the respond_aggre_strategy event.
     */
    private String strategyStage;

    /**
     * Callbacks to the owner covering the strategy outcome, per-source load events, client price
     * requests and the options used to build header-bidding entries.
     */
    public interface AdLoadListener
    {
        void onAdLoadError(WindMillError error, String placementId);

        void onStrategyResolved(List<AdSource> sources, LoadConfig strategyConfig);

        void onSourceLoad(AdSource source);

        void onSourceWon(AdSource source);

        void onSourceError(AdSource source, WindMillError error);

        /**
         * Answers given to priceCallback count toward ctcSources.size(); a source that never
         * answers is closed out by the timeout message instead.
         */
        void requestPrice(AdSource source, PriceCallback priceCallback);

        void onBiddingResult(AdSource source, BiddingManager.BiddingResultCallback listener);

        /**
         * Supplies the options of a c2s header-bidding entry; a null result leaves the entry
         * without options.
         */
        Map<String,String> getHeaderBiddingOptions(AdSource adSource);
    }

    //比价完成之后，会走这里
    public interface PriceCallback
    {
        void onPriceSuccess(final AdSource winAdSource, String price);

        void onPriceFail(final AdSource winAdSource, WMAdapterError error);

        void onPriceTimeout(final WMAdapterError otherError);
    }

    //新的策略请求-start
    public interface StrategyRequestListener {
        /**
         * Stage 0 or 1 splits sources and may start bidding before dispatch; any other stage
         * treats the sources as final and dispatches them.
         */
        void onStrategySuccess(int stage, List<AdSource> sources, LoadConfig strategyConfig, Waterfall waterfall);

        /**
         * Entries of biddingList that carry bid info get a loss report; ctcSource is only used in
         * the error event.
         */
        void onStrategyError(List<AdSource> biddingList, AdSource ctcSource, int errorCode, String error);
    }

    /**
     * Runs on the main looper. Message 1 starts a client price round and message 2 ends it by
     * timeout; onPriceSuccess and onPriceFail remove message 2 when every source has answered
     * first.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //按照服务端配置的超时时间来 超时
                    int timeOut = 3 * 1000;
                    // The delay is bidTimeout seconds, defaulting to 3 seconds when there is no
                    // config or bidTimeout is 0; e.g. bidTimeout 5 gives a 5000 ms timer.
                    if(strategyConfig != null && strategyConfig.bidTimeout != 0){
                        timeOut = strategyConfig.bidTimeout * 1000;
                    }
                    // Without client price sources the round is skipped by posting message 2 at
                    // once, which runs onPriceTimeout and from there sendNextStrategyRequest.
                    if (ctcSources != null && ctcSources.size() > 0) {
                        //重置timeout值
                        timedOut = false;
                        //发送延时比价超时
                        timeoutHandler.removeMessages(2);
                        // Any earlier timer is removed first so only one timeout can fire for this
                        // round.
                        timeoutHandler.sendEmptyMessageDelayed(2, timeOut);

                        // Cleared before the requests go out so that only answers of this round
                        // are counted.
                        completedSources.clear();
                        for (final AdSource ctcSource : ctcSources) {
                            //发起比价请求
                            if (loadListener != null) {
                                loadListener.requestPrice(ctcSource, priceCallback);
                            }
                        }
                    }else{
                        //直接走下一次策略请求
                        timeoutHandler.sendEmptyMessage(2);
                    }
                    break;
                // Fires after the delay unless all answers came in first, in which case that
                // answer path already removed this message.
                case 2:
                    //比价超时
                    if(priceCallback != null){
                        priceCallback.onPriceTimeout(new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage()));
                    }
                    break;
            }
        }
    };

    //异步比价结果回调
    private PriceCallback priceCallback = new PriceCallback() {
        // Answers after a timeout are dropped, since the timeout already recorded this source as
        // failed and moved on. Otherwise the price is stored as both price and bid price and
        // turned into a header-bidding entry with the price in its options, so the bidding request
        // carries it.
        @Override
        public void onPriceSuccess(AdSource winAdSource, String price) {
            WMLogUtil.d(WMLogUtil.TAG, timedOut + "--------PriceSuccess---------" + price);
            if (timedOut) {
                return;
            }
            if (winAdSource != null) {
                winAdSource.setPrice(price);
                winAdSource.setBidPrice(price);
            }

            //c2c比价成功上报
            if (adRequest != null)
            {
                // A bid_c2c event with hb_response "1" marks a returned price; reportPriceFail
                // sends the same event with "0".
                EventReporter
                        .report("bid_c2c", adRequest, winAdSource, new EventReporter.EventParamsCallback()
                        {
                            @Override
                            public void fillParams(Object entityObject)
                            {
                                if (entityObject instanceof PointEntityWind)
                                {
                                    PointEntityWind pointEntityWind = (PointEntityWind)entityObject;
                                    pointEntityWind.setLoad_id(adRequest.getLoadId());
                                    pointEntityWind.setHb_response("1");
                                    if (winAdSource.getBidInfo() != null)
                                    {
                                        pointEntityWind.setHb_id(winAdSource.getBidInfo().getBidId());
                                    }
                                }
                            }
                        })
                ;
            }

            // Tells the preloading BiddingManager that this source's price round is over.
            if (biddingManager != null)
            {
                biddingManager.onPriceResult(winAdSource);
            }

            //整合比价结果
            completedSources.add(winAdSource);

            //原始的head bidding调用执行
            Map<String, String> priceOptions = new HashMap<>();
            priceOptions.put("price", price);
            HeaderBidding.Builder builder = new HeaderBidding.Builder();
            builder.channel_id(winAdSource.getChannelId());
            builder.options(priceOptions);
            builder.cur(winAdSource.getCurrency());
            builder.p_id(winAdSource.getChannelPlacementId());
            biddingResults.add(builder.build());

            // The round closes early once the count reaches ctcSources.size(); e.g. with 3 client
            // sources, the third answer, success or failure, removes the timer and sends the next
            // request. A source that answers twice is counted twice.
            if (completedSources.size() == ctcSources.size()) {
                //比价结果全部返回 取消比价超时的handler
                timeoutHandler.removeMessages(2);
                sendNextStrategyRequest();
            }
        }

        // Records the error under the name-placement key and counts the source as answered, but
        // adds no header-bidding entry, so a failed price takes no part in the bidding request.
        @Override
        public void onPriceFail(AdSource adSource, WMAdapterError error) {
            WMLogUtil.d(WMLogUtil.TAG, timedOut + "--------PriceFail---------" + error.toString());
            if (timedOut) {
                return;
            }

            //比价失败上报
            reportPriceFail(adSource, error);
            if (biddingManager != null)
            {
                biddingManager.onPriceResult(adSource);
            }
            //整合比价结果
            completedSources.add(adSource);
            loadErrors.put(adSource.getName() + "-" + adSource.getChannelPlacementId(), error);
            if (completedSources.size() == ctcSources.size()) {
                //比价结果全部返回 取消比价超时的handler
                timeoutHandler.removeMessages(2);
                sendNextStrategyRequest();
            }
        }

        // Sets timedOut first so later answers are dropped, then records the timeout error,
        // reports and notifies BiddingManager for each client source not yet in completedSources.
        // With no client sources at all the loop does nothing and only the next request is sent.
        @Override
        public void onPriceTimeout(final WMAdapterError otherError) {
            WMLogUtil.d(WMLogUtil.TAG, ctcSources.size() + "--------PriceTimeOut---------" + completedSources.size());
            timedOut = true;
            //按照比价广告源生成比价结果，如果没有比价返回告知其已经超时
            if (completedSources.size() < ctcSources.size()) {
                for (int i = 0; i < ctcSources.size(); i++) {
                    final AdSource ctcSource = ctcSources.get(i);
                    if (!completedSources.contains(ctcSource)) {
                        //找到一个未完成比价的，记录超时错误
                        loadErrors.put(ctcSource.getName() + "-" + ctcSource.getChannelPlacementId(), otherError);
                        //比价失败上报
                        reportPriceFail(ctcSource, otherError);
                        if (biddingManager != null)
                        {
                            biddingManager.onPriceResult(ctcSource);
                        }
                    }
                }
            }
            //比价超时，执行普通-第二次策略请求
            sendNextStrategyRequest();
        }
    };

    //策略请求回调
    private StrategyRequestListener strategyListener = new StrategyRequestListener() {
        // Stores the result in the instance and static fields before branching, so dispatchSources
        // and the price round read this result's config.
        @Override
        public void onStrategySuccess(int stage, List<AdSource> sources, LoadConfig config, Waterfall waterfall) {
            WMLogUtil.d(WMLogUtil.TAG, "----------StrategyRequest-----onSuccess---------" + sources.size());

            //存储策略信息
            strategyStage = String.valueOf(stage);
            strategyConfig = config;
            waterfallSources = sources;
            AdLoadManager.this.waterfall = waterfall;
            AdLoadManager.strategyLoaded = true;

            // Group ids are written per placement only when present, so an empty one keeps the
            // earlier entry.
            if (!TextUtils.isEmpty(strategyConfig.groupId)) {
                AdLoadManager.placementGroupIds.put(adRequest.getPlacementId(), strategyConfig.groupId);
            }
            //设置默认缓存过期时间
            if (strategyConfig.cacheExpireTime > 0) {
                // Persisted per placement id in preferences only when positive.
                PrefsUtil.getPreferences(ClientMetadata.getInstance().getContext()).edit().putInt(adRequest.getPlacementId(), strategyConfig.cacheExpireTime).apply();
            }

            // Stages 0 and 1 are first-pass strategies whose bidding sources still need prices;
            // asset and cached responses arrive here as stage 0.
            if (stage == 0 || stage == 1) {
                //目前默认是包含往下走的。
                if (waterfallSources != null) {
                    Iterator it = waterfallSources.iterator();
                    AdSource adSource;
                    while (it.hasNext()) {
                        adSource = (AdSource) it.next();
                        // Bidding type 1 marks a bidding source, which must pass the adapter init
                        // check before it is priced or bid.
                        if (adSource.getBiddingType() == 1) {
                            //竞价:cpc bidding
                            //cpc 要求做初始化情况的处理。
                            WindMillError initError = AdSourceLoader.checkInitError(adSource);
                            // A source whose adapter failed to initialize is reported, removed
                            // from waterfallSources through the iterator so it is never
                            // dispatched, and its error kept for the no-fill message.
                            if (initError != null)
                            {
                                //初始化失败由于没有加载所以返回失败上报
                                EventReporter
                                        .reportError("error", "load", adRequest, adSource, initError.getErrorCode(), "", initError.getMessage(), new EventReporter.EventParamsCallback()
                                        {
                                            @Override
                                            public void fillParams(Object entityObject)
                                            {
                                                if (entityObject instanceof PointEntityWind)
                                                {
                                                    PointEntityWind pointEntityWind = (PointEntityWind)entityObject;
                                                    pointEntityWind.setExecution_scene("1");
                                                }
                                            }
                                        })
                                ;
                                it.remove();
                                WMAdapterError error = new WMAdapterError(initError.getErrorCode(), initError.getMessage());
                                loadErrors.put(adSource.getName() + "-" + adSource.getChannelPlacementId(), error);
                                continue;
                            }
                            // Bid mode 1 goes to client price requests; any other mode becomes a
                            // header-bidding entry without a price, and only when a listener
                            // exists, so without one such a source takes no part in bidding.
                            if (adSource.getBidMode() == 1) {
                                //c2c - bidding
                                ctcSources.add(adSource);
                            } else {
                                //c2s - header bidding
                                if (loadListener != null) {
                                    final Map<String, String> headerBiddingOptions = loadListener.getHeaderBiddingOptions(adSource);
                                    HeaderBidding.Builder builder = new HeaderBidding.Builder();
                                    builder.channel_id(adSource.getChannelId());
                                    builder.p_id(adSource.getChannelPlacementId());
                                    if (headerBiddingOptions != null) {
                                        builder.options(headerBiddingOptions);
                                    }
                                    biddingResults.add(builder.build());
                                }
                            }
                        } else {
                            //waterfall
                            normalSources.add(adSource);
                        }
                    }
                }
                WMLogUtil.d(WMLogUtil.TAG, "ctcStrategyList:" + ctcSources.size() + ":biddingList:" + biddingResults.size() + ":normalStrategyList:" + normalSources.size());

                // If either kind of bidding exists, dispatch waits for the bidding path and the
                // method returns here; with neither, waterfallSources, now without init-failed
                // sources, is dispatched directly.
                if (ctcSources.size() != 0 || biddingResults.size() != 0) {

                    // Client price requests go first because their prices join biddingResults;
                    // with only c2s entries the bidding request is sent right away.
                    if (ctcSources.size() > 0) {
                        //c2c 竞价不为空
                        timeoutHandler.sendEmptyMessage(1);
                    } else {
                        //c2s 直接走第二次策略请求
                        sendNextStrategyRequest();
                    }

                    // Waterfall sources are preloaded alongside bidding only when the config
                    // allows it and there is something to preload.
                    if (strategyConfig.preloadEnabled && normalSources.size() > 0) {
                        biddingManager = new BiddingManager(adController, normalSources, ctcSources, strategyConfig.preloadTimeout, loadListener, adRequest);
                        biddingManager.start();
                    }
                    return;
                }
            } else {
                //用竞价管理器中已有的广告源替换策略中对应的广告源
                if (biddingManager != null) {
                    // Later stages stop preloading and replace each strategy entry that
                    // BiddingManager already loaded, matched by unique key, with the loaded
                    // object, which takes over the strategy's price and bid price; e.g. a loaded
                    // match for the entry at index 2 ends up at index 2.
                    biddingManager.stop();
                    Map<String, AdSource> loadedSources = biddingManager.getLoadedSources();
                    if (loadedSources != null && loadedSources.size() > 0) {
                        // Iterating a copy keeps index i aligned with waterfallSources while
                        // entries are swapped: removing one and inserting at i leaves length and
                        // order unchanged.
                        List<AdSource> sourcesCopy = new ArrayList<>(waterfallSources);
                        for (int i = 0; i < sourcesCopy.size(); i++) {
                            AdSource adSource = sourcesCopy.get(i);
                            if (loadedSources.containsKey(adSource.getUniqueKey())) {
                                AdSource loadedSource = loadedSources.get(adSource.getUniqueKey());
                                if (loadedSource != null) {
                                    loadedSource.setPrice(adSource.getPrice());
                                    loadedSource.setBidPrice(adSource.getBidPrice());
                                    if (waterfallSources.contains(adSource)) {
                                        waterfallSources.remove(adSource);
                                        waterfallSources.add(i, loadedSource);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //分发策略广告源
            dispatchSources(waterfallSources);
        }

        // Turns any strategy or bidding failure into a load error whose message is built as
        // "error_code:<code> msg:<text>", e.g. code 7 and text "x" give "error_code:7 msg:x".
        @Override
        public void onStrategyError(List<AdSource> biddingList, AdSource ctcSource, int errorCode, String error) {

            WMLogUtil.e("---------StrategyRequest--------onErrorResponse--------:" + errorCode + " msg: " + error);
            WindMillError windMillError = WindMillError.ERROR_STRATEGY_REQUEST;
            windMillError.setMessage("error_code:" + errorCode + " msg:" + error);
            //策略请求失败上报
            EventReporter.reportError("error", "load", adRequest, ctcSource, errorCode, "", error, new EventReporter.EventParamsCallback()
            {
                @Override
                public void fillParams(Object entityObject)
                {
                    if (entityObject instanceof PointEntityWind)
                    {
                        PointEntityWind pointEntityWind = (PointEntityWind)entityObject;
                        //是否请求成功：1是，0否
                        pointEntityWind.setIs_success("0");
                        //是否出三方：1是，0否
                        pointEntityWind.setIs_out_sdk("0");
                    }
                }
            });

            // Bidding sources with bid info are told through their loss URL that they lost, since
            // no ad will be shown from this load.
            if (biddingList != null && biddingList.size() > 0) {
                //冒泡lose
                for (int i = 0; i < biddingList.size(); i++) {
                    AdSource biddingAdSource = biddingList.get(i);
                    if (biddingAdSource != null && biddingAdSource.isBidding() && biddingAdSource.getBidInfo() != null) {
                        LossReporter.report(biddingAdSource.getBidInfo().getLossUrl(), "lose", biddingAdSource, adRequest);
                    }

                }
            }
            // Preloading is stopped because no dispatch follows an error.
            if (biddingManager != null) {
                biddingManager.stop();
            }
            if (loadListener != null) {
                loadListener.onAdLoadError(windMillError, adRequest.getPlacementId());
            }
        }
    };
    //新的策略请求-end

    public AdLoadManager(AdControllerBase adController, AdLoadListener listener)
    {
        // waterfallSources and adSourceLoader stay null until a strategy resolves; the other
        // collections live for the whole instance and are cleared by each loadStrategy.
        this.biddingResults = new ArrayList<HeaderBidding>();

        this.ctcSources = new ArrayList<AdSource>();
        this.normalSources = new ArrayList<AdSource>();
        this.completedSources = new ArrayList<AdSource>();

        this.loadErrors = new HashMap<>();

        this.adController = adController;
        this.loadListener = listener;
    }

    /**
     * Starts one load. The adController argument, not the field, receives onStrategyLoad with "0"
     * for asset or cached configs and "1" for network requests. Asset config is used at most once
     * per placement per process, only when init_status is "1" and a "<placementId>.pb" asset
     * exists.
     */
    public void loadStrategy(WindMillAdRequest request, AdControllerBase adController)
    {
        adRequest = request;
        //清楚上次的bidding数据
        biddingResults.clear();
        // Per-load state is cleared so a previous load's answers and errors do not leak into
        // counts or messages; adSourceLoader and waterfallSources are not reset here.
        completedSources.clear();
        ctcSources.clear();
        normalSources.clear();

        loadErrors.clear();

        timedOut = false;

        waterfall = null;
        // Only the reference is dropped; no stop or destroy is called on an earlier manager here.
        biddingManager = null;

        if (adRequest != null) {
            AdConfigCache.getInstance().preparePlacement(adRequest.getPlacementId());
        }
        InputStream adConfigFileStream = null;
        if (AdConfigCache.getInstance().getAssetFiles() != null && AdConfigCache.getInstance().getAssetFiles().size() > 0) {

            // Asset configs are only considered when the stored init_status equals "1"; any other
            // or missing value goes straight to cache and network.
            String init_status = PrefsUtil.getPreferences(ClientMetadata.getInstance().getContext()).getString("init_status", "");
            if (!TextUtils.isEmpty(init_status) && init_status.equals("1") ) {
                // A null entry means the asset has not been used for this placement yet; the entry
                // is set to true only after the asset is handled.
                Boolean isLoaded = AdLoadManager.assetLoadedPlacements.get(request.getPlacementId());
                if (isLoaded == null) {
                    boolean firstInstall = AdConfigCache.getInstance().getAssetFiles().contains(request.getPlacementId() + ".pb");
                    WMLogUtil.d(WMLogUtil.TAG, "---------------LoadStrategy-----firstInstall--------" + firstInstall);
                    if (firstInstall) {
                        try {
                            if (adController != null)
                            {
                                adController.onStrategyLoad(request, "0");
                            }
                            adConfigFileStream = ClientMetadata.getInstance().getContext().getAssets().open(AdConfigCache.getInstance().getAssetDir() + File.separator + request.getPlacementId() + ".pb");
                            // A failure to open or decode the asset is caught and falls through to
                            // the cache and network path, leaving the placement unmarked so a
                            // later load tries the asset again.
                            Waterfall waterfallFromAsset = Waterfall.ADAPTER.decode(adConfigFileStream);
                            // The asset waterfall is wrapped as a successful response with code 0,
                            // an empty sign and the device uid, and handled as stage 0.
                            StrategyResponseHandler.handle(0, new WaterfallResponse.Builder().code(0).error_message("").uid(ClientMetadata.getUid()).sign("").waterfall(waterfallFromAsset).build() , request, strategyListener);
                            AdLoadManager.assetLoadedPlacements.put(request.getPlacementId(), true);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (adConfigFileStream != null) {
                                try {
                                    adConfigFileStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
        }
        //加载缓存
        Map<String, Object> cachedResponseMap = readCachedWaterfall();

        WMLogUtil.d(WMLogUtil.TAG, "---------------LoadStrategy----cachedResponseMap---------" + cachedResponseMap);

        // "value" holds the decoded response and "key" whether it has expired; a missing "key"
        // counts as fresh.
        if (cachedResponseMap != null) {
            WaterfallResponse waterfallResponse = (WaterfallResponse) cachedResponseMap.get("value");
            if (waterfallResponse != null) {
                Boolean expired = (Boolean) cachedResponseMap.get("key");
                if (expired != null && expired) {
                    // An expired cache still supplies its sign to the network request; a fresh one
                    // is handled as stage 0 with no network request.
                    sendFirstStrategyRequest(waterfallResponse.sign, adController);
                } else {
                    if (adController != null) {
                        adController.onStrategyLoad(adRequest, "0");
                    }
                    StrategyResponseHandler.handle(0, waterfallResponse , adRequest, strategyListener);
                }
            } else {
                sendFirstStrategyRequest("", adController);
            }

        } else {
            sendFirstStrategyRequest("", adController);
        }
    }

    /**
     * 读取缓存
     */
    private Map<String, Object> readCachedWaterfall() {
        // Returns null when the per-placement cache file is missing, cannot be read or decodes
        // without a waterfall.
        Map<String, Object> map = null;
        File file = new File(CacheDirUtil.getStrategyCacheDir() + File.separator + adRequest.getPlacementId());
        if (file.exists()) {
            // Age in whole seconds since the file was written, compared with
            // strategy_expire_timestamp as a lifetime in seconds; e.g. with value 120, a file
            // written 90 s ago is fresh and one 120 s or older is expired.
            long time = System.currentTimeMillis() - file.lastModified();
            time = time / 1000;
            boolean timeout = false;
            ObjectInputStream objectStream = null;
            FileInputStream fileStream = null;

            try {

                fileStream = new FileInputStream(file);
                objectStream = new ObjectInputStream(fileStream);
                WaterfallResponse responseLocal = WaterfallResponse.ADAPTER.decode(objectStream);
                if (responseLocal != null && responseLocal.waterfall != null) {
                    map = new HashMap<>();
                    map.put("value", responseLocal);
                    if (time < responseLocal.waterfall.strategy_expire_timestamp.intValue()) {
                        timeout = false;
                    } else {
                        timeout = true;
                    }
                    map.put("key", timeout);
                }
            } catch (Throwable e) {
                e.printStackTrace();


            } finally {
                // Closing the object stream also closes the file stream it wraps, so the file
                // stream is closed directly only when the wrapper was never created.
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return map;
    }

    /**
     * Null until dispatchSources has built a loader.
     */
    public List<AdSource> getAdSources()
    {
        return adSourceLoader != null ? adSourceLoader.getAdSources() : null;
    }

    public Waterfall getWaterfall() {
        return waterfall;
    }

    /**
     * Receives the final source list from onStrategySuccess or sendNextStrategyRequest, reports
     * the strategy outcome, and then either starts a loader or ends the load with no fill.
     */
    private void dispatchSources(List<AdSource> sources) {
        try {
            //所有的策略拉取完成上报
            EventReporter.reportEvent("respond_aggre_strategy", adRequest, new EventReporter.EventParamsCallback() {
                @Override
                public void fillParams(Object entityObject) {
                    if (entityObject instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) entityObject;
                        if (strategyConfig != null) {
                            pointEntityWind.setGroup_id(strategyConfig.groupId);
                            if (strategyConfig.abTestEnabled)
                            {
                                pointEntityWind.setAb_test(String.valueOf(strategyConfig.abTestId));
                            }
                        }
                        pointEntityWind.setIs_success("1");
                        pointEntityWind.setLoad_id(adRequest.getLoadId());
                        if (!TextUtils.isEmpty(strategyStage))
                        {
                            pointEntityWind.setStrategy_stage(strategyStage);
                        }
                        if (strategyConfig != null && strategyConfig.options != null)
                        {
                            // Strategy options are merged into any options the event already has,
                            // overwriting equal keys.
                            Map<String, String> currentOptions = pointEntityWind.getOptions();
                            if (currentOptions != null)
                            {
                                currentOptions.putAll(strategyConfig.options);
                            }else{
                                currentOptions = strategyConfig.options;
                            }
                            pointEntityWind.setOptions(currentOptions);
                        }
                        //广告自定义数据上报
                        try {
                            // Global and per-placement custom info are serialized to JSON and
                            // attached only when the result is non-empty.
                            if (AdConfigCache.getInstance().getCustomInfo() != null) {
                                String s = JSONSerializer.Serialize(AdConfigCache.getInstance().getCustomInfo());
                                if (!TextUtils.isEmpty(s)) {
                                    pointEntityWind.setCustom_info(s);
                                }
                            }
                            String placementId = adRequest.getPlacementId();
                            //广告位的自定义数据
                            if (!TextUtils.isEmpty(placementId) && AdConfigCache.getInstance().getPlacementCustomInfo(placementId) != null) {
                                String s = JSONSerializer.Serialize(AdConfigCache.getInstance().getPlacementCustomInfo(placementId));
                                if (!TextUtils.isEmpty(s)) {
                                    pointEntityWind.setAd_position_custom_info(s);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sources != null && sources.size() > 0)
        { //回调策略数据
            // Each source's index is set to its list position, starting at 0, so loaders and
            // listeners see the waterfall order.
            for (int i = 0; i < sources.size(); i++)
            {
                AdSource adSource = sources.get(i);
                adSource.setIndex(i);
            }

            if (loadListener != null)
            {
                loadListener.onStrategyResolved(sources, strategyConfig);
            }

            // loadModel 0 is serial and 1 priority, both bounded by loadTimeout, and 2 is parallel
            // without it; any other value leaves adSourceLoader as it was, possibly null, in which
            // case startLoading does nothing.
            switch (strategyConfig.loadModel)
            {
                case 0:
                    adSourceLoader = new SerialAdSourceLoader(loadListener, sources, strategyConfig.loadTimeout);
                    break;
                case 1:
                    adSourceLoader = new PriorityAdSourceLoader(loadListener, sources, strategyConfig.loadTimeout);
                    break;
                case 2:
                    adSourceLoader = new ParallelAdSourceLoader(loadListener, sources);
                    break;
            }

            //开始加载广告源
            startLoading();
        } else
        {
            // A null or empty list becomes a no-fill error whose message is replaced by the
            // collected adapter errors when any exist.
            WindMillError loadAdError = WindMillError.ERROR_AD_NO_FILL;

            //组装adapter的错误信息
            String adapterError = buildLoadErrorsJson();
            if (!TextUtils.isEmpty(adapterError)) {
                loadAdError.setMessage(adapterError);
            }

            //广告无填充上报
            EventReporter.reportError("error", "load", adRequest, null, loadAdError.getErrorCode(), "", loadAdError.getMessage(), new EventReporter.EventParamsCallback()
            {
                @Override
                public void fillParams(Object entityObject)
                {
                    if (entityObject instanceof PointEntityWind)
                    {
                        PointEntityWind pointEntityWind = (PointEntityWind)entityObject;
                        //是否出三方：1是，0否
                        pointEntityWind.setIs_out_sdk("0");
                        pointEntityWind.setExecution_scene("0");
                    }
                }
            });

            if (loadListener != null)
            {
                loadListener.onAdLoadError(loadAdError, adRequest.getPlacementId());
            }
        }
    }

    /**
     * E.g. loadErrors {"A-123": err} gives a list with one single-key map from "A-123" to
     * err.toString(); keys are copied first so iteration runs over a snapshot. Returns null if
     * serialization throws.
     */
    private String buildLoadErrorsJson() {
        try {
            ArrayList<Map<String, String>> list = new ArrayList<>();
            CopyOnWriteArraySet<String> keySet = new CopyOnWriteArraySet<>(loadErrors.keySet());
            for (String s : keySet) {
                WMAdapterError error = loadErrors.get(s);
                if (error != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put(s, error.toString());
                    list.add(map);
                }
            }
            return JSONSerializer.Serialize(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards to the current loader; ignored before dispatch has created one.
     */
    public void onSourceLoaded(AdSource source)
    {
        if (adSourceLoader != null)
        {
            adSourceLoader.onSourceLoaded(source);
        }
    }

    /**
     * Starts the loader chosen by dispatchSources; does nothing before one exists.
     */
    public void startLoading()
    {
        if (adSourceLoader != null)
        {
            adSourceLoader.load();
        }
    }

    /**
     * Stops the current loader; does nothing before one exists.
     */
    public void stopLoading()
    {
        if (adSourceLoader != null)
        {
            adSourceLoader.stop();
        }
    }

    /**
     * Destroys the preloading manager of the current load; the reference stays set until the next
     * loadStrategy.
     */
    public void destroyBiddingManager()
    {
        if (biddingManager != null)
        {
            biddingManager.destroy();
        }
    }
    /************ 第一次策略请求 ************/
    private void sendFirstStrategyRequest(String sign, AdControllerBase adController) {
        // sign is the expired cached response's sign, or empty. A missing request queue, or
        // anything thrown while building or queueing the request, is turned into onStrategyError
        // so the owner still gets an error callback.
        try {
            if (adController != null)
            {
                adController.onStrategyLoad(adRequest, "1");
            }
            WMLogUtil.d(WMLogUtil.TAG, "---------------sendFirstStrategyRequest---------" + sign);
            if (Networking.getRequestQueue() == null) {

                strategyListener.onStrategyError(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                return;
            }
            StrategyRequest request = new StrategyRequest(ApiConfig.getInstance().getStrategyUrl(), sign, adRequest, strategyListener);
            Networking.getRequestQueue().add(request);
        } catch (Throwable e) {

            strategyListener.onStrategyError(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
            return;
        }
    }

    /************ 普通策略请求 ************/
    private void sendNextStrategyRequest() {
        WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest---------" + biddingResults.size());
        // With header-bidding entries (c2s entries plus returned client prices) a bidding request
        // carrying the current waterfall is posted and its answer goes back to strategyListener;
        // failures go to onStrategyError. With none, no bid survived, so every bidding-type source
        // is removed and the rest dispatched.
        if (biddingResults.size() > 0) {
            try {
                if (Networking.getRequestQueue() == null) {

                    strategyListener.onStrategyError(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                    return;
                }
                BiddingRequest request = new BiddingRequest(ApiConfig.getInstance().getBiddingUrl(), waterfall, adRequest, strategyListener);
                request.setBiddingList(biddingResults);
                Networking.getRequestQueue().add(request);
            } catch (Throwable e) {

                strategyListener.onStrategyError(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
            }
        } else {
            // If no strategy has set waterfallSources, nothing is dispatched and no callback is
            // made.
            if (waterfallSources != null) {
                WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest-----before----" + waterfallSources.size());
                Iterator iterator = waterfallSources.iterator();
                while (iterator.hasNext()) {
                    AdSource adSource = (AdSource) iterator.next();
                    if (adSource.getBiddingType() == 1)
                    {
                        iterator.remove();
                    }
                }
                WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest-----after----" + waterfallSources.size());
                dispatchSources(waterfallSources);
            }
        }

    }

    /**
     * Sends the same bid_c2c event as a price success but with hb_response "0" and the error code
     * and message as options; skipped when there is no request.
     */
    private void reportPriceFail(final AdSource adSource, final WMAdapterError error)
    {
        if (adRequest != null)
        {
            EventReporter
                    .report("bid_c2c", adRequest, adSource, new EventReporter.EventParamsCallback()
                    {
                        @Override
                        public void fillParams(Object entityObject)
                        {
                            if (entityObject instanceof PointEntityWind)
                            {
                                PointEntityWind pointEntityWind = (PointEntityWind)entityObject;
                                pointEntityWind.setLoad_id(adRequest.getLoadId());
                                pointEntityWind.setHb_response("0");
                                if (error != null)
                                {
                                    Map<String, String> options = new HashMap<>();
                                    options.put("error_code", String.valueOf(error.getErrorCode()));
                                    options.put("error_message", error.getMessage());
                                    pointEntityWind.setOptions(options);
                                }
                            }
                        }
                    });
        }
    }
}
