/*
 * Runs one splash ad placement from start to finish. It asks an AdLoadManager for a list of ad
 * sources, loads each source through an adapter built by the base class, adds the sources that
 * load to readyList, and shows the first usable one in a view it builds on the activity or in a
 * supplied container. Adapters report back through the WMAdConnector callbacks. The
 * strategyResolved flag splits these callbacks into a pre-request phase and a real waterfall
 * phase. In the pre-request phase, bidding prices and preloads go to the stored price and bidding
 * callbacks. In the real phase, status moves from Loading to Ready or to an error. A main-looper
 * Handler carries the placement-wide timeout and one timeout per source, and adapter loadInnerAd
 * and showInnerAd calls are posted to it. showAd does nothing until loadAd has cleared firstLoad,
 * and reset tears down adapters and views after a close or an error.
 */
package com.velrilio.sdk.control;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.utils.Dips;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.strategy.AdLoadManager;
import com.velrilio.sdk.strategy.AdSource;
import com.velrilio.sdk.strategy.AdSourceLoader;
import com.velrilio.sdk.strategy.ApiConfig;
import com.velrilio.sdk.strategy.BiddingManager;
import com.velrilio.sdk.strategy.FrequencyRecorder;
import com.velrilio.sdk.strategy.LoadConfig;
import com.velrilio.sdk.strategy.AdConfigCache;
import com.velrilio.sdk.core.AdapterRegistry;
import com.velrilio.sdk.core.AdapterResolver;
import com.velrilio.sdk.core.EventReporter;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Uses status, strategies, readyList, loadConfig, strategyResolved and adInfo, plus the report and
 * adapter helpers, without declaring them, so they come from AdControllerBase.
 */
public class SplashAdLoader extends AdControllerBase implements WMAdConnector {

    /**
     * Message.what code for the placement-wide load timer armed in startLoad. It is sent without
     * an object, so removeMessages(timeoutMessage) cancels it whatever source is loading.
     */
    private final int timeoutMessage = 1000;

    /**
     * Message.what code for per-source timers. Each message carries its AdSource as obj, so
     * removeMessages(channelTimeoutMessage, strategy) cancels only that source's timer, and
     * removeMessages(channelTimeoutMessage) cancels all of them.
     */
    private final int channelTimeoutMessage = 2000;

    /**
     * Per-source timeout in milliseconds, used only when a source reports a load timeout of 0.
     * Otherwise the source's value is read as seconds, so 5 becomes 5000 ms.
     */
    private long defaultTimeout = 3000;
    /**
     * Keyed by source name plus "-" plus channel placement id, so a second failure for the same
     * pair overwrites the first. Its size is compared with strategies.size() to decide that every
     * source has failed.
     */
    private Map<String, WMAdapterError> failedErrors; // 所有的错误（用于到达bottom时返回）

    /**
     * splashLayout is the full-size holder added to the container or the decor view. topLayout is
     * created only by the branded layout, and when it is set the ad is shown in it instead of in
     * splashLayout.
     */
    private RelativeLayout splashLayout, topLayout;

    //Views and Logo
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;

    /**
     * Its load id is overwritten with the current loadId before each adapter load or bid call.
     */
    private WMSplashAdRequest request;

    /**
     * Callbacks handed over by AdLoadManager during the pre-request phase. requestLoad clears
     * biddingResultCallback and onStrategyResolved clears priceCallback, and every reader copies
     * the field to a local before the null check.
     */
    private BiddingManager.BiddingResultCallback biddingResultCallback;
    private AdLoadManager.PriceCallback priceCallback;
    /**
     * Receives load, present, click, close and failure events. Each call site null-checks it.
     */
    private SplashAdLoader.SplashAdListener listener;

    /**
     * Set by showAd, loadAdInto or the decor-view fallback in prepareContainer, and cleared to
     * null by reset.
     */
    private ViewGroup container;//广告展示容器,广告填充时激活
    /**
     * Set true when the decor view is used, by the prepareContainer fallback or by showAppInfo. It
     * is cleared at the start of playAd, and when true, reset hides splashLayout even if auto-hide
     * is disabled.
     */
    private boolean ownsContainer = false;//是否使用activity的根布局作为广告容器

    private Activity activity;
    private boolean disableAutoHide;//禁止开屏界面自动隐藏
    /**
     * Zero means no current successful load. loadAd compares the time elapsed since it with
     * ApiConfig's ready-valid time to decide whether to reuse a ready ad.
     */
    private long lastLoadTime;//上次广告加载成功时间
    private AdLoadManager strategyLoader;

    // 请求ID,每次加载，这个值会变化;之后所有跟请求相关拿这个值作为标记
    private String loadId = "";
    /**
     * True from construction and again after reset, and cleared by loadAd. While true, showAd is
     * ignored and a successful load starts playback at once, which is what happens when loadAdInto
     * is called on its own.
     */
    private boolean firstLoad = true;
    private boolean errorNotified = false;//防止error回调多次调用
    /**
     * Multiplied by 1000L for the handler delay, and copied in seconds into each source's options
     * as load_timeout.
     */
    private int loadTimeoutSeconds;//加载最大等待时间(单位为秒)
    /**
     * Set to 1 when the request has no description. The value then selects the 60dp icon and skips
     * the description line.
     */
    private int hasNoDesc = 0;//判断是否有副标题

    /**
     * Stores the collaborators and creates the inherited strategies and readyList collections plus
     * failedErrors. disableAutoHide is copied once from the request here.
     */
    public SplashAdLoader(Activity activity, WMSplashAdRequest request, SplashAdLoader.SplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
        disableAutoHide = request.isDisableAutoHideAd();
        strategies = new ArrayList<>();
        failedErrors = new HashMap<>();
        readyList = new HashMap<>();
        lastLoadTime = 0;

    }

    //获取错误
    private String serializeErrors() {
        // Builds a list of one-entry maps, each mapping a failedErrors key to that error's
        // toString, and serializes it with JSONSerializer to form the no-fill message. Keys are
        // copied into a new set before iterating, and a key whose value is null is skipped.
        List<Map> errorList = new ArrayList<>();

        CopyOnWriteArraySet<String> keys = new CopyOnWriteArraySet<>(failedErrors.keySet());

        for (String key : keys) {
            WMAdapterError value = failedErrors.get(key);
            if (value != null) {
                Map<String, String> item = new HashMap<>();
                item.put(key, value.toString());
                errorList.add(item);
            }
        }

        return JSONSerializer.Serialize(errorList);
    }

    /**
     * Loads the host application's icon through PackageManager for the icon in the branded bottom
     * bar.
     */
    private Drawable loadAppIcon(final Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return applicationInfo.loadIcon(packageManager);
    }

    /**
     * Bound to the main looper, so both timeout cases and every Runnable posted here run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case timeoutMessage:
                    WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                    //超时时尝试使用已有结果的广告源
                    AdSource source = getCurrentSource();
                    // When the placement timer fires, the current source gets one last chance. If
                    // it already has a result, that result is delivered and shouldFinishLoad stays
                    // false, so the placement does not fail.
                    boolean shouldFinishLoad = true;
                    if (source != null) {
                        // Bidding type 1 with load type 1 goes through initAndLoadAdapter again.
                        // That returns true only when a header-bidding adapter had already loaded
                        // and success was delivered synchronously, so a freshly started load still
                        // ends in a timeout.
                        if (source.getBiddingType() == 1) {
                            if (source.getLoadType() == 1) {
                                if (initAndLoadAdapter(source)) {
                                    shouldFinishLoad = false;
                                }

                            } else if (source.getLoadType() == 0) {
                                // Load type 0 counts only if its preload has already succeeded.
                                if (source.isPreloadSuccess()) {
                                    adapterDidLoadAdSuccessAd(getAdapter(source), source);
                                    shouldFinishLoad = false;
                                }
                            }
                        } else if (source.isPreload()) {
                            if (source.isPreloadSuccess()) {
                                source.setPreloadPending(false);
                                adapterDidLoadAdSuccessAd(getAdapter(source), source);
                                shouldFinishLoad = false;
                            }
                        } else {
                            // An ordinary source whose adapter has already loaded skips the
                            // success gating and goes straight to handleLoadSuccess.
                            AdAdapter adAdapter = getAdapter(source);
                            if (adAdapter != null) {
                                if (adAdapter.isLoadSuccess()) {
                                    handleLoadSuccess(adAdapter, source);
                                    shouldFinishLoad = false;
                                }
                            }
                        }
                    }


                    // No usable result: mark the load closed, stop the loader, report the timeout
                    // with the strategies tried, and fail the placement through handleLoadError,
                    // which ends in reset.
                    if (shouldFinishLoad) {
                        //超时请求完毕后回调load error
                        status = AdStatus.AdStatusClose;
                        //停止预请求
                        if (strategyLoader != null) {
                            strategyLoader.stopLoading();
                        }
                        //上报超时
                        reportLoadTimeout(request, strategies, loadId);
                        handleLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, request.getPlacementId(), null);
                    }
                    break;
                // A per-source timer fired. The source is failed with the channel-timeout error
                // and a null adapter, which runs the same fallback and no-fill logic as a real
                // adapter failure. Exceptions are printed and dropped, so the handler keeps
                // running.
                case channelTimeoutMessage: {
                    try {
                        Object obj = msg.obj;
                        if (obj instanceof AdSource) {
                            AdSource timeoutAdSource = (AdSource) obj;
                            WMAdapterError timeoutError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                            adapterDidFailToLoadAd(null, timeoutAdSource, timeoutError);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }


        }
    };

    // 展示已加载的广告
    public void showAd(ViewGroup container) {
        // Ignored while firstLoad is true, meaning before loadAd or after reset. A null container
        // keeps the one already stored.
        if (firstLoad) {
            return;
        }
        if (container != null)
            this.container = container;
        playAd();
    }

    /**
     * True only in Ready status when at least one source in readyList is unexpired, passes the
     * frequency check, and has an adapter that reports ready for it. Any exception gives false.
     */
    public boolean isReady() {
        try {
            if (status != AdStatus.AdStatusReady) {
                return false;
            }
            if (strategies != null) {
                for (AdSource strategy : strategies) {
                    WindMillError frequencyCtrlResult = AdSourceLoader.checkFrequency(strategy);
                    WMLogUtil.d(WMLogUtil.TAG, strategy.getName() + "------------isReady(isExpired)------------" + strategy.isExpired());
                    if (readyList.containsValue(strategy) && !strategy.isExpired() && frequencyCtrlResult == null) {
                        AdAdapter adapter = getAdapter(strategy);
                        if (adapter != null && adapter.isReady(strategy)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves a preload source from its stored outcome. Success goes to the success callback.
     * Failure goes to the failure callback with the stored error, or with a generic adapter-load
     * error if none was stored. A preload still running is left for its adapter callback to
     * finish.
     */
    private void checkLoadStatus(AdSource strategy) {
        if (strategy.isPreloadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isPreloadFailed()) {
            WMAdapterError preloadError = strategy.getPreloadAdapterError();
            WMAdapterError error = preloadError == null
                    ? new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null")
                    : preloadError;
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    /**
     * Creates an adapter to get header-bidding options, stamps the current loadId on the request
     * and the source, and returns the adapter's loadBidding map synchronously. Returns null when
     * no adapter class resolves, the adapter can't be created, or anything throws.
     */
    public Map<String, String> loadBidToken(AdSource adSource) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + adSource.getName());
            String adapterClassName = AdapterResolver.getAdapterClassName(adSource);
            if (TextUtils.isEmpty(adapterClassName)) {
                return null;
            }
            AdAdapter adapter = createAdapter(request, adSource, adapterClassName, this);
            if (adapter != null) {
                request.setLoadId(loadId);
                adSource.setLoadId(loadId);
                return adapter.loadBidding(activity, request, adSource);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void loadAd() {
        // Clearing firstLoad means a success from this call only notifies the listener and then
        // waits for showAd, except for the channel ids forced on in handleLoadSuccess.
        firstLoad = false;
        boolean shouldLoad = true;
        // A ready ad younger than the ready-valid time is reused instead of reloading. For
        // example, with a valid time of 1800000 ms and a load 60000 ms ago, a cached load is
        // reported and success is posted with no new request.
        if (isReady()) {
            long loadAdOnlyValidTimeMillSeconds = ApiConfig.getInstance().getReadyValidTime();
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAdOnly------------已ready广告是否在有效期:" + loadAdOnlyValidTimeMillSeconds);
            if ((System.currentTimeMillis() - lastLoadTime) < loadAdOnlyValidTimeMillSeconds) {
                shouldLoad = false;
                reportCachedLoad(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onSplashAdSuccessLoad(request.getPlacementId());
                    }
                });
            }
        }
        if (shouldLoad) {
            loadAdInto(null);
        }
    }

    /**
     * Public entry that starts a fresh load. It leaves firstLoad unchanged, so when it is called
     * without loadAd, firstLoad is still true and a successful load plays at once in the given
     * container.
     */
    public void loadAdInto(ViewGroup container) {
        // Re-armed for each attempt so that this attempt's failure can reach the listener.
        errorNotified = false;

        // Without an activity no adapter or view can be created, so the request fails before
        // filtering and an error event is reported.
        if (activity == null) {
            notifyError(WindMillError.ERROR_AD_REQUEST, "");
            reportErrorEvent(null, "load", WindMillError.ERROR_AD_REQUEST.getErrorCode(), "", "Activity is null");
            return;
        }

        // filterRequest comes from the base class. Only WindFilterKeepGoing starts a load, and
        // each other outcome maps to its own error for the listener.
        AdFilterResult adFilterResult = filterRequest(request);

        switch (adFilterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(container);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifyError(WindMillError.ERROR_NOT_INIT, request.getPlacementId());
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyError(WindMillError.ERROR_AD_REQUEST, "");
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyError(WindMillError.ERROR_GDPR_DENIED, request.getPlacementId());
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak " + request.getPlacementId());
                notifyError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING, request.getPlacementId());//广告加载中 后续请求拦截
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval " + request.getPlacementId());
                notifyError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL, request.getPlacementId());
                break;
        }
    }

    /**
     * The overall timer is armed before the previous round's strategies, ready entries, errors and
     * lastLoadTime are cleared and the new request goes out. Because of this order, even a
     * strategy lookup that never answers ends in a timeout.
     */
    private void startLoad(ViewGroup container) {
        if (container != null)
            this.container = container;
        status = AdStatus.AdStatusLoading;

        ClientMetadata.setUserId(request.getUserId());//初始化getUserId

        loadTimeoutSeconds = ApiConfig.getInstance().getLoadTimeout(request.getPlacementId());

        handler.removeMessages(timeoutMessage);
        // Seconds are converted to milliseconds with long multiplication, so 5 gives 5000 ms.
        // Removing first leaves a single overall timer pending.
        handler.sendEmptyMessageDelayed(timeoutMessage, loadTimeoutSeconds * 1000L);

        strategies.clear();
        readyList.clear();
        failedErrors.clear();
        lastLoadTime = 0;

        requestLoad();
    }

    private void requestLoad() {
        // Each load gets a fresh UUID that tags the request, the sources and the events.
        // strategyResolved false sends adapter callbacks to the pre-request branch until
        // onStrategyResolved or onAdLoadError sets it.
        loadId = UUID.randomUUID().toString();
        request.setLoadId(loadId);
        strategyResolved = false;
        biddingResultCallback = null;

        // The AdLoadManager and its listener are created once and reused by later loads. The
        // listener turns manager events into adapter loads and failures here.
        if (strategyLoader == null) {
            strategyLoader = new AdLoadManager(this, new AdLoadManager.AdLoadListener() {
                @Override
                public void onStrategyResolved(List<AdSource> sources, LoadConfig config) {
                    // From here on, adapter callbacks are checked against these strategies instead
                    // of being forwarded to the bidding callbacks.
                    strategyResolved = true;
                    priceCallback = null;

                    strategies = sources;
                    loadConfig = config;
                }

                @Override
                public void onSourceLoad(AdSource strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // A preloaded source already has a stored outcome, so it is resolved from
                    // that. Other sources start a real load.
                    if (strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        initAndLoadAdapter(strategy);
                    }
                }

                @Override
                public void onSourceWon(AdSource strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // A winning source that is neither backup nor preload is loaded now. Backups
                    // and preloads are resolved from their stored status.
                    if (!strategy.isBackup() && !strategy.isPreload()) {
                        initAndLoadAdapter(strategy);
                    } else {
                        checkLoadStatus(strategy);
                    }
                }

                @Override
                public void requestPrice(AdSource strategy, AdLoadManager.PriceCallback callback) {
                    // The price callback is kept for adapterDidLoadBiddingPriceSuccess and the
                    // failure paths, and the load runs with isBidding true.
                    priceCallback = callback;
                    loadBiddingPrice(strategy, true);
                }

                @Override
                public void onSourceError(AdSource strategy, WindMillError error) {
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onBiddingResult(AdSource strategy, BiddingManager.BiddingResultCallback callback) {
                    // This callback receives preload success, failure and finish. The load runs
                    // with isBidding false.
                    biddingResultCallback = callback;
                    loadBiddingPrice(strategy, false);
                }

                @Override
                public Map<String, String> getHeaderBiddingOptions(AdSource strategy) {
                    return loadBidToken(strategy);
                }

                @Override
                public void onAdLoadError(WindMillError error, String placementId) {
                    // Strategy lookup failed. Leaving the pre-request phase makes later callbacks
                    // take the real-phase checks, and then the placement fails.
                    strategyResolved = true;
                    priceCallback = null;
                    handleLoadError(error, request.getPlacementId(), null);
                }
            });
        }
        strategyLoader.loadStrategy(request, this);
    }

    private void prepareContainer() {
        // Detaches any splashLayout left from an earlier show. With an app title it builds the
        // branded layout. Otherwise it adds an invisible full-size RelativeLayout to the
        // container, falling back to the activity's decor view and marking it owned.
        if (splashLayout != null && splashLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashLayout.getParent()).removeView(splashLayout);
        }
        if (!TextUtils.isEmpty(request.getAppTitle())) {
            showAppInfo(activity);
        } else {
            if (this.container == null) { //开发时未指定container时使用activity的弹出层作为广告显示容器,广告关闭时需要释放资源,清除容易内的广告
                ownsContainer = true;
                container = (ViewGroup) activity.getWindow().getDecorView();
            }

            //开发时指定了container,使用container显示广告
            splashLayout = new RelativeLayout(container.getContext());
            splashLayout.setVisibility(View.INVISIBLE);
            splashLayout.setId(ClientMetadata.generateViewId());
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(splashLayout, containerParams);
        }
    }

    private void setFullScreen() {
        // Requests immersive mode with hidden navigation through the window's systemUiVisibility,
        // and adds FLAG_FULLSCREEN to hide the status bar.
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        params.systemUiVisibility = flag;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    //在activity根布局上展示带应用图标、标题和描述的开屏界面
    private void showAppInfo(Activity activity) {
        // Builds on the decor view a white 100dp bottom bar that holds the app icon, the title and
        // an optional description. topLayout fills the space above that bar, and playAd shows the
        // ad there.
        ownsContainer = true;
        splashLayout = new RelativeLayout(activity);
        splashLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splashLayout, containerParams);

        RelativeLayout bottomLayout = new RelativeLayout(activity);
        // The bottom bar needs an id before topParams can refer to it with the ABOVE rule.
        bottomLayout.setId(ClientMetadata.generateViewId());
        topLayout = new RelativeLayout(activity);
        topLayout.setId(ClientMetadata.generateViewId());
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        bottomLayout.setBackgroundColor(Color.WHITE);

        float iconSize;
        // Icon height follows the text: 60dp for a title alone, 80dp when a description line goes
        // under it. logoLayout is given the same height.
        if (TextUtils.isEmpty(request.getAppDesc())) {
            hasNoDesc = 1;
            iconSize = 60.0F;
        } else {
            iconSize = 80.0F;
        }

        RelativeLayout logoLayout = new RelativeLayout(activity);
        addIconView(logoLayout, iconSize);

        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        addTitleView(textLayout, request.getAppTitle());
        // The same 10dp separates the icon from the text and the title from the description.
        int margin = Dips.asIntPixels(10.0F, activity);
        if (hasNoDesc != 1) {
            addDescView(textLayout, request.getAppDesc(), margin);
        }

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = margin;
        // Places textLayout to the right of the icon, which is why addIconView gives the icon an
        // id.
        textParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, iconView.getId());
        logoLayout.addView(textLayout, textParams);

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Dips.dipsToIntPixels(iconSize, activity));
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomLayout.addView(logoLayout, logoParams);

        splashLayout.addView(topLayout, topParams);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dips.dipsToIntPixels(100.0F, this.activity));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        splashLayout.addView(bottomLayout, bottomParams);
    }

    private void addTitleView(LinearLayout layout, String title) {
        // The title is one 25sp line capped at 10 ems and cut with an ellipsis at the end. Font
        // padding is removed so the two text lines sit close together.
        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setId(ClientMetadata.generateViewId());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.parseColor("#535353"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0F);
        titleView.setMaxEms(10);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        titleView.setPadding(0, 0, 0, 0);
        titleView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(titleView, params);
    }

    private void addDescView(LinearLayout layout, String desc, int topMargin) {
        // The description is one grey 15sp line capped at 20 ems, placed topMargin below the
        // title.
        descView = new TextView(activity);
        descView.setText(desc);
        descView.setGravity(Gravity.CENTER);
        descView.setTextColor(Color.parseColor("#aaaaaa"));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        descView.setMaxEms(20);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setSingleLine();
        descView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(descView, params);
    }

    private void addIconView(RelativeLayout layout, float size) {
        // Square icon of size dp on each side, scaled with FIT_XY. It stays empty if no app icon
        // is returned.
        iconView = new ImageView(activity);
        iconView.setId(ClientMetadata.generateViewId());
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable appIcon = loadAppIcon(activity);
        if (appIcon != null) {
            iconView.setImageDrawable(appIcon);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(size, activity),
                Dips.dipsToIntPixels(size, activity));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(iconView, params);
    }

    public void reset() {
        // Returns the loader to its starting state so it can load again. It clears timing, status,
        // container and flags, hides the splash view, resets each source and unregisters and
        // destroys its adapter, destroys the bidding manager, then calls the base release.
        lastLoadTime = 0;
        status = AdStatus.AdStatusNone;
        container = null;
        firstLoad = true;
        errorNotified = false;
        // The view stays visible only when the caller disabled auto-hide and this loader does not
        // own the container.
        if (!disableAutoHide || ownsContainer) {
            if (splashLayout != null) {
                splashLayout.setVisibility(View.GONE);
            }
        }

        if (strategies != null) {
            for (AdSource strategy : strategies) {
                if (strategy != null) {
                    strategy.resetStatus();
                    AdAdapter adAdapter = getAdapter(strategy);
                    if (adAdapter != null) {
                        WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter destroy:" + adAdapter.getClass().getSimpleName());
                        AdapterRegistry.getInstance().unregister(adAdapter);
                        adAdapter.destroy();
                    }
                }
            }
        }


        if (strategyLoader != null) {
            strategyLoader.destroyBiddingManager();
        }

        release();
    }

    private void notifyError(WindMillError error, String placementId) {
        // Cancels the overall timer, posts the failure to the listener on the main thread, then
        // runs reset, which sets errorNotified back to false.
        WMLogUtil.e("onSplashError: " + error + " :placementId: " + placementId);
        if (!errorNotified) {
            errorNotified = true;
            handler.removeMessages(timeoutMessage);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSplashAdFailToLoad(error, placementId);
                    }
                }
            });

            reset();
        }
    }

    private void handleLoadError(WindMillError error, String placementId, AdSource strategy) {
        // Reports the failure with the loader's waterfall (null when no loader exists) and the
        // failing source, if any, then notifies. Exceptions are printed and swallowed.
        try {
            Waterfall waterfall = null;
            if (strategyLoader != null) {
                waterfall = strategyLoader.getWaterfall();
            }
            reportLoadFailure(strategy, waterfall, loadId, request, error);
            notifyError(error, placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //开始播放时
    //尝试从filter中找出策略对应的adapter并调用adapter的show方法
    private void playAd() {
        // Ownership is cleared first. prepareContainer sets it again only when it falls back to
        // the decor view or builds the branded layout.
        ownsContainer = false;

        getReadyStrategy(new PlayCallback() {
            @Override
            public void onPlayReady(AdAdapter adapter, final AdSource strategy) {
                // Full screen is forced for the branded layout and whenever no container was
                // supplied, because the ad then covers the decor view.
                if (!TextUtils.isEmpty(request.getAppTitle()) || container == null) {
                    setFullScreen();
                }

                prepareContainer();
                if (splashLayout != null) {
                    splashLayout.setVisibility(View.VISIBLE);
                }

                // Clearing the source status and lastLoadTime makes the reuse check in loadAd
                // fail, because the current time minus 0 always exceeds the valid time.
                strategy.resetStatus();
                lastLoadTime = 0;
                reportAdEvent(null, "vopen", strategy);

                // Posted so the adapter renders on the main thread after the layout is attached.
                // In the branded layout the ad goes into topLayout, above the bottom bar.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (topLayout != null) {
                            adapter.showInnerAd(activity, topLayout, strategy);
                        } else {
                            adapter.showInnerAd(activity, splashLayout, strategy);
                        }
                    }
                });

                // Set synchronously, before the posted show has run.
                status = AdStatus.AdStatusPlaying;

            }

            @Override
            public void onPlayError(WindMillError error) {
                reportErrorEvent(null, "play", error.getErrorCode(), "", error.getMessage());
                notifyError(error, request.getPlacementId());
            }


        });
    }

    /**
     * 获取已经加载并准备好的AdAdapter
     *
     * @param callback 回调
     */
    public void getReadyStrategy(PlayCallback callback) {
        // Fails at once with ERROR_AD_NOT_READY or ERROR_NULL_STRATEGY unless status is Ready and
        // both strategies and readyList have entries. Otherwise it walks strategies in list order
        // and passes the first usable ready source to onPlayReady.
        if (status != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + status);
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }


        if (strategies.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }

        if (this.readyList.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        WindMillError lastError = null;
        // Ready sources that are expired or frequency-capped are reported and skipped, and so is a
        // ready source whose adapter is not ready. lastError is overwritten on each pass, so it
        // reflects the last source: with A capped and B allowed but not ready, the result is
        // ERROR_AD_NOT_READY.
        for (AdSource strategy : strategies) {
            lastError = AdSourceLoader.checkFrequency(strategy);
            if (readyList.containsValue(strategy)) {
                if (strategy.isExpired() || lastError != null) {
                    WindMillError playError = lastError != null ? lastError : WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    reportErrorEvent(strategy, "play", playError.getErrorCode(), "", playError.getMessage());
                    continue;
                }
                AdAdapter adapter = getAdapter(strategy);
                if (adapter != null && adapter.isReady(strategy)) {
                    WMLogUtil.i(WMLogUtil.TAG, "getReadyStrategy isReady true " + strategy.getName() + " load Id " + loadId);
                    if (callback != null) {
                        callback.onPlayReady(adapter, strategy);
                        return;
                    }
                } else {
                    WindMillError error = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                    reportErrorEvent(strategy, "play", error.getErrorCode(), "", error.getMessage());
                }
            }
        }
        if (callback != null) {
            if (lastError != null)
                callback.onPlayError(lastError);
            else
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
        }
    }


    /*
     * 预加载超时
     */
    @Override
    public void notifyPreloadTimeOut(final AdSource strategy, final WMAdapterError preloadAdapterError) {
        // Handled as an ordinary load failure of that source, carrying the adapter's preload
        // error.
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, preloadAdapterError);
    }


    private void startInnerLoad(AdSource strategy, final AdAdapter adapter) {
        // Arms this source's own timer, replacing any earlier one for the same source object, then
        // registers the adapter and posts the load to the main thread with isBidding false. A
        // source timeout of 4 gives 4000 ms, and 0 gives the 3000 ms default.
        handler.removeMessages(channelTimeoutMessage, strategy);
        Message message = Message.obtain(handler, channelTimeoutMessage, strategy);
        handler.sendMessageDelayed(message, strategy.getLoadTimeout() != 0 ? strategy.getLoadTimeout() * 1000 : defaultTimeout);
        AdapterRegistry.getInstance().register(adapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(activity, container, request, strategy, false);
            }
        });
    }


    public List<AdInfo> getReadyAdInfos() {
        try {
            // Returns null unless status is Ready and readyList has entries. Otherwise it returns
            // one AdInfo per ready source, filled from the request, in the map's iteration order.
            // Exceptions give null.
            if (status != AdStatus.AdStatusReady) {
                return null;
            }
            if (readyList != null && readyList.size() > 0) {
                List<AdInfo> adInfoList = new ArrayList<>();
                for (Map.Entry<String, AdSource> entry : readyList.entrySet()) {
                    AdSource adSource = entry.getValue();
                    AdInfo adInfo = new AdInfo(adSource);
                    adInfo.fillData(request);
                    adInfoList.add(adInfo);
                }
                return adInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void reportErrorEvent(AdSource strategy, String innerType, int errorCode, String subCode, String errorMessage) {
        // Error events carry the loadId, with execution scene "0" once the strategy is resolved
        // and "1" during the pre-request phase.
        EventReporter.reportError("error", innerType, request, strategy, errorCode, subCode, errorMessage, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    ((PointEntityWind) params).setLoad_id(loadId);
                    ((PointEntityWind) params).setExecution_scene(strategyResolved ? "0" : "1");
                }
            }
        });

    }

    private void reportAdEvent(final AdAdapter adapter, String event, final AdSource strategy) {
        // Adds the source's ecpm and sub category, the load model and concurrency when loadConfig
        // is known, and adapter details. The "vopen" call passes a null adapter.
        EventReporter.report(event, request, strategy, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    PointEntityWind wind = (PointEntityWind) params;
                    wind.setLoad_id(loadId);
                    wind.setEcpm(String.valueOf(strategy.getEcpm()));
                    wind.setSub_category(String.valueOf(strategy.getSubCategory()));
                    if (loadConfig != null) {
                        wind.setLoad_model(String.valueOf(loadConfig.loadModel));
                        wind.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                    }
                    appendAdapterInfo(adapter, wind);
                }
            }
        });
    }

    private void notifyLoadFailure(boolean isBidding, AdSource strategy, WMAdapterError error) {
        // Sends a failure that happens before any adapter load starts back to whoever asked for
        // it. That is the price callback when isBidding is true, and otherwise the bidding result
        // callback with stage "ready".
        if (isBidding) {
            AdLoadManager.PriceCallback callback = priceCallback;
            if (callback != null) {
                callback.onPriceFail(strategy, error);
            }
        } else {
            BiddingManager.BiddingResultCallback callback = biddingResultCallback;
            if (callback != null) {
                callback.onLoadFail(strategy, error, "ready");
            }
        }
    }

    public void loadBiddingPrice(AdSource adSource, final boolean isBidding) {
        // Starts a pre-request load for a price (isBidding true) or a preload (false). Unlike
        // initAndLoadAdapter, it arms no per-source timer and runs no adapter init check. A
        // missing adapter class, a null adapter or any exception is reported through
        // notifyLoadFailure.
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + adSource.getName() + ":" + isBidding);
            String adapterClassName = AdapterResolver.getAdapterClassName(adSource);
            if (TextUtils.isEmpty(adapterClassName)) {
                notifyLoadFailure(isBidding, adSource, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final AdAdapter adapter = createAdapter(request, adSource, adapterClassName, this);
            if (adapter != null) {
                reportLoadEvent(adSource);
                request.setLoadId(loadId);
                adSource.setLoadId(loadId);
                // Stored in seconds, the same unit as loadTimeoutSeconds.
                adSource.getOptions().put("load_timeout", loadTimeoutSeconds);

                AdapterRegistry.getInstance().register(adapter);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(activity, container, request, adSource, isBidding);
                    }
                });
                return;
            }
            notifyLoadFailure(isBidding, adSource, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
        } catch (Throwable e) {
            notifyLoadFailure(isBidding, adSource, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    private void reportLoadEvent(final AdSource adSource) {
        // load_type is "0" while firstLoad is true and "1" after loadAd. is_minor and
        // is_unpersonalized invert the privacy flags, so an adult user with personalization on
        // gives "0" and "0".
        EventReporter.report("load", request, adSource, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    ((PointEntityWind) params).setLoad_id(loadId);
                    ((PointEntityWind) params).setLoad_type(firstLoad ? "0" : "1");
                    ((PointEntityWind) params).setExecution_scene(strategyResolved ? "0" : "1");
                    ((PointEntityWind) params).setIs_out_sdk("1");
                    if (loadConfig != null) {
                        ((PointEntityWind) params).setLoad_model(String.valueOf(loadConfig.loadModel));
                        ((PointEntityWind) params).setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                    }
                    HashMap<String, String> options = new HashMap<>();
                    options.put("is_minor", PrivacySettings.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", PrivacySettings.getInstance().isPersonalized() ? "0" : "1");
                    ((PointEntityWind) params).setOptions(options);

                }

            }
        });
    }

    /**
     * Real-phase load of one source. Returns true only when a header-bidding adapter had already
     * loaded and success was delivered here. A started asynchronous load returns false, and so
     * does every failure, which is also routed to adapterDidFailToLoadAd.
     */
    private boolean initAndLoadAdapter(AdSource adSource) {

        try {
            // Marked started before any check, so a failed attempt still counts as started.
            adSource.setLoadStarted(true);

            WMLogUtil.i("------------adapterInitAndLoad------------" + adSource.getName());
            String adapterClassName = AdapterResolver.getAdapterClassName(adSource);
            if (TextUtils.isEmpty(adapterClassName)) {
                adapterDidFailToLoadAd(null, adSource, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            final AdAdapter adapter = createAdapter(request, adSource, adapterClassName, this);
            if (adapter != null) {
                // A non-null init error from the base class fails the source before any load event
                // is reported.
                WMAdapterError error = checkAdapterInit(adapter, adSource);
                if (error != null) {
                    adapterDidFailToLoadAd(adapter, adSource, error);
                    return false;
                }

                request.setLoadId(loadId);
                adSource.setLoadId(loadId);
                adSource.getOptions().put("load_timeout", loadTimeoutSeconds);

                reportLoadEvent(adSource);
                reportAdapterLoad(request, adapter, adSource, loadId);

                // Reuses the adapter's earlier result instead of loading again.
                if (adSource.isHeaderBidding() && adapter.isLoadSuccess()) {
                    WMLogUtil.i("Load复用已经Load成功的的adapter:" + adSource.getName() + ":" + adSource.getChannelPlacementId());
                    adapterDidLoadAdSuccessAd(adapter, adSource);
                    return true;
                }
                startInnerLoad(adSource, adapter);
            } else {
                adapterDidFailToLoadAd(null, adSource, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, adSource, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * In the pre-request phase the result only goes to the bidding callback. In the real phase,
     * sources no longer in strategies are dropped, and the rest have their timer cancelled and are
     * marked loaded. A pending backup or preload only clears its flag and waits for the manager to
     * choose it. Otherwise shouldNotifySuccess decides whether this success ends the load.
     */
    @Override
    public void adapterDidLoadAdSuccessAd(final AdAdapter adapter, final AdSource strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + strategyResolved);
        if (!strategyResolved) {//预请求
            BiddingManager.BiddingResultCallback callback = biddingResultCallback;
            if (callback != null) {
                callback.onLoadSuccess(strategy, adapter);
            }
            return;
        } else {
            if (strategies != null && !strategies.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }

            handler.removeMessages(channelTimeoutMessage, strategy);

            strategy.setLoadSuccess(true);
            if (strategy.isBackup()) {
                if (strategy.isBackupPending()) {
                    strategy.setBackupPending(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                BiddingManager.BiddingResultCallback callback = biddingResultCallback;
                if (callback != null) {
                    callback.onLoadFinish(strategy);
                }

                if (strategy.isPreloadPending()) {
                    strategy.setPreloadPending(false);
                    return;
                }
            }
            if (!shouldNotifySuccess(strategyLoader, strategy)) {
                return;
            }
        }

        handleLoadSuccess(adapter, strategy);
    }

    public void handleLoadSuccess(AdAdapter adapter, AdSource strategy) {
        // Every success goes into readyList, even once the placement is Ready, so getReadyStrategy
        // has fallbacks. Only the first success while Loading sets Ready, stops the overall timer,
        // stamps lastLoadTime and notifies the listener.
        reportStrategyReady(request, strategies, strategy, loadId);

        if (strategyLoader != null) strategyLoader.stopLoading();
        if (adapter != null) {
            strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }
        if (readyList != null) {
            readyList.put(strategy.getUniqueKey(), strategy);
        }

        if (status == AdStatus.AdStatusReady || status == AdStatus.AdStatusClose) {
            WMLogUtil.i("has send notify splashAd load success,F don't do again");
            return;
        }

        if (status == AdStatus.AdStatusLoading) {
            status = AdStatus.AdStatusReady;
            handler.removeMessages(timeoutMessage);
            //实际广告加载成功的时间
            lastLoadTime = System.currentTimeMillis();
            reportLoadSuccess(adapter, strategy, loadId, request);
            // For channel ids 25 and 23, firstLoad is forced on, so the ad plays at once even
            // after loadAd.
            if (strategy.getChannelId() == 25 || strategy.getChannelId() == 23) {
                firstLoad = true;
            }
            if (listener != null)
                listener.onSplashAdSuccessLoad(request.getPlacementId());
            // firstLoad still true means loadAdInto ran without loadAd, or one of those channels
            // won, so the ad is shown now.
            if (firstLoad) {
                playAd();
            }
        } else {
            WMLogUtil.i("not do splashAd load ad");
        }
    }


    /**
     * Reports the "ready" event and records the source in AdConfigCache with a first argument of
     * 0. adapterDidStartPlayingAd records it with 1. Exceptions are printed and dropped.
     */
    @Override
    public void adapterDidLoadAdReady(final AdAdapter adapter, final AdSource strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            EventReporter.report("ready", request, strategy, new EventReporter.EventParamsCallback() {
                @Override
                public void fillParams(Object params) {
                    if (params instanceof PointEntityWind) {
                        PointEntityWind wind = (PointEntityWind) params;
                        wind.setLoad_id(loadId);
                        wind.setExecution_scene(strategyResolved ? "0" : "1");
                        if (loadConfig != null) {
                            wind.setLoad_model(String.valueOf(loadConfig.loadModel));
                            wind.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                        }
                        appendAdapterInfo(adapter, wind);
                    }
                }
            });
            AdConfigCache.getInstance().putStrategy(0, request.getPlacementId(), strategy, getAdapterInfo(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 如果需要预加载，获取到预加载的价格
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(AdAdapter adapter, AdSource strategy, String biddingPrice) {
        // The price is forwarded only while priceCallback is set. After onStrategyResolved clears
        // it, a late price is dropped.
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + biddingPrice + "]");
        AdLoadManager.PriceCallback callback = priceCallback;
        if (callback != null) {
            callback.onPriceSuccess(strategy, biddingPrice);
        }
    }


    /**
     * Pre-request failures return to the price or bidding callback. In the real phase, a failure
     * of the last remaining source ends the placement with no-fill, while earlier failures either
     * promote a fallback result or let the loader continue.
     */
    @Override
    public void adapterDidFailToLoadAd(final AdAdapter adapter, final AdSource strategy, final WMAdapterError adapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd: strategy = [" + strategy.getName() + "], error = [" + adapterError + "]");
        try {
            // Unregistering is attempted even with a null adapter, and any exception it throws is
            // ignored.
            AdapterRegistry.getInstance().unregister(adapter);
        } catch (Exception e) {

        }

        // A source that is neither header-bidding nor preload gets no callback here, and the
        // failure is dropped.
        if (!strategyResolved) {//预请求
            if (strategy.isHeaderBidding()) {
                AdLoadManager.PriceCallback callback = priceCallback;
                if (callback != null) {
                    callback.onPriceFail(strategy, adapterError);
                }
            } else if (strategy.isPreload()) {
                BiddingManager.BiddingResultCallback callback = biddingResultCallback;
                if (callback != null) {
                    callback.onLoadFail(strategy, adapterError, "ready");
                }
            }
            return;

        } else {//真实请求
            // The error event is skipped when the source is already flagged as preload-failed.
            if (!strategy.isPreloadFailed()) {
                reportErrorEvent(strategy, "ready", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
            }
            // Sources from an earlier load still get the error event above, but change nothing
            // here.
            if (strategies != null && !strategies.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }

            handler.removeMessages(channelTimeoutMessage, strategy);

            // A placement that is already Ready or Closed, or no longer Loading, ignores late
            // failures after cancelling the source's timer.
            if (status == AdStatus.AdStatusReady || status == AdStatus.AdStatusClose) {
                WMLogUtil.i(WMLogUtil.TAG, "splash ad has ready or closed");
                return;
            }

            if (status != AdStatus.AdStatusLoading) {
                WMLogUtil.i("not do splashAd load ad");
                return;
            }

            // The error and the source's failed state are recorded before deciding what comes
            // next, so the pending checks below still count this failure.
            failedErrors.put(strategy.getName() + "-" + strategy.getChannelPlacementId(), adapterError);
            //兜底策略的加载更改状态
            strategy.setLoadFailed(true, adapterError);

            // A pending backup or preload only clears its flag. The manager decides later whether
            // that source's outcome is needed.
            if (strategy.isBackup()) {
                if (strategy.isBackupPending()) {
                    strategy.setBackupPending(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                BiddingManager.BiddingResultCallback callback = biddingResultCallback;
                if (callback != null) {
                    callback.onLoadFinish(strategy);
                }
                if (strategy.isPreloadPending()) {
                    strategy.setPreloadPending(false);
                    return;
                }
            }

            // pickNextSource, from the base class, may offer another source that already has a
            // result. That source is fed back in as a success.
            AdSource fallbackStrategy = pickNextSource(strategyLoader, strategy);
            if (fallbackStrategy != null) {
                AdAdapter fallbackAdapter = getAdapter(fallbackStrategy);
                adapterDidLoadAdSuccessAd(fallbackAdapter, fallbackStrategy);
                return;
            }
            WMLogUtil.i(WMLogUtil.TAG, "loadErrorADStrategy: " + failedErrors.size());
            // While failures are fewer than strategies (for example 2 of 3), the loader is told
            // this source is done and continues. At 3 of 3, both timers are cleared and the
            // placement fails with no-fill carrying the serialized errors.
            if (failedErrors.size() < strategies.size()) {
                if (strategyLoader != null) strategyLoader.onSourceLoaded(strategy);
            } else {
                handler.removeMessages(channelTimeoutMessage);
                handler.removeMessages(timeoutMessage);

                WindMillError error = WindMillError.ERROR_AD_NO_FILL;
                error.setMessage(serializeErrors());

                handleLoadError(error, request.getPlacementId(), strategy);
            }
        }

    }

    /**
     * Reports the play start, counts an impression for frequency control, records the source in
     * AdConfigCache with 1, and tells the listener with the inherited adInfo.
     */
    @Override
    public void adapterDidStartPlayingAd(final AdAdapter adapter, final AdSource strategy) {
        reportPlayStart(request, strategy);
        //增加统计有效展示量
        FrequencyRecorder.getInstance().record(new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getChannelPlacementId()));
        reportPlayEvent("start", strategy, request);
        reportAdEvent(adapter, "start", strategy);
        AdConfigCache.getInstance().putStrategy(1, request.getPlacementId(), strategy, getAdapterInfo(adapter));
        if (listener != null)
            listener.onSplashAdSuccessPresent(adInfo);
    }

    /**
     * Only reports the skip event with the loadId. The listener has no skip callback.
     */
    @Override
    public void adapterDidSkipAd(final AdAdapter adapter, final AdSource strategy) {
        EventReporter.report("skip", request, strategy, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    ((PointEntityWind) params).setLoad_id(loadId);
                }

            }
        });
    }


    /**
     * adInfo is refreshed from the clicked source before it is reported and passed to the
     * listener.
     */
    @Override
    public void adapterDidAdClick(final AdAdapter adapter, final AdSource strategy) {
        refreshAdInfo(request, strategy);
        EventReporter.report("click", request, strategy, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    ((PointEntityWind) params).setLoad_id(loadId);
                    appendAdapterInfo(adapter, (PointEntityWind) params);
                }

            }
        });
        if (listener != null)
            listener.onSplashAdClicked(adInfo);
    }

    /**
     * Refreshes adInfo, tells the listener along with the adapter's splash-eye object, reports the
     * close, then resets so the loader can be used again.
     */
    @Override
    public void adapterDidCloseAd(final AdAdapter adapter, final AdSource strategy) {
        refreshAdInfo(request, strategy);
        if (listener != null)
            listener.onSplashClosed(adInfo, adapter.getSplashEyeAd());
        EventReporter.report("close", request, strategy, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object params) {
                if (params instanceof PointEntityWind) {
                    ((PointEntityWind) params).setLoad_id(loadId);
                }
            }
        });
        reset();
    }


    /**
     * Builds the play error message from the adapter error, so code 7 with message "no view" gives
     * {error_code: 7, message: no view}. It then reports the error and fails the placement through
     * notifyError, which resets.
     */
    @Override
    public void adapterDidFailToPlayingAd(final AdAdapter adapter, final AdSource strategy, WMAdapterError adapterError) {
        WindMillError error = WindMillError.ERROR_AD_PLAY;
        error.setMessage(String.format("{error_code: %s, message: %s}", adapterError.getErrorCode(), adapterError.getMessage()));
        reportErrorEvent(strategy, "play", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
        notifyError(error, request.getPlacementId());
    }

    /**
     * Splash takes no action on play end or reward. These two methods only fulfil WMAdConnector.
     */
    @Override
    public void adapterDidPlayEndAd(AdAdapter adapter, AdSource strategy) {

    }

    @Override
    public void adapterDidRewardAd(AdAdapter adapter, AdSource strategy, boolean verify) {

    }

    /**
     * Result of getReadyStrategy. When a callback is given, exactly one of its two methods is
     * called per attempt.
     */
    interface PlayCallback {
        void onPlayReady(AdAdapter adapter, AdSource strategy);

        void onPlayError(WindMillError error);

    }

    /**
     * Events delivered to the app. Load success and failure carry the placement id, while present,
     * click and close carry the inherited adInfo.
     */
    public interface SplashAdListener {
        void onSplashAdSuccessPresent(AdInfo adInfo);

        void onSplashAdSuccessLoad(String placementId);

        void onSplashAdFailToLoad(WindMillError error, String placementId);

        void onSplashAdClicked(AdInfo adInfo);

        void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd splashEyeAd);
    }

}
