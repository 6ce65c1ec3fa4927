/*
 * Shared base for ad controllers. It gates load requests, creates and caches one adapter per
 * source, chooses sources from the waterfall by their preload state, and builds analytics events
 * through EventReporter. Subclasses fill strategies, readyList, loadConfig and status; the base
 * reads them when choosing sources and filling events. Adapters stay cached by source unique key,
 * so repeated loads reuse one adapter until release empties the map. filterRequest must pass
 * before a load proceeds, and each pass also starts the one-second interval.
 */
package com.velrilio.sdk.control;

import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.EventReporter;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdLoadManager;
import com.velrilio.sdk.strategy.AdSource;
import com.velrilio.sdk.strategy.LoadConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdControllerBase {
    /**
     * Minimum gap between two requests that pass filterRequest; a request within one second of the
     * last pass is rejected.
     */
    private static final long LOAD_INTERVAL_MILLIS = 1000L;

    /**
     * Starts as AdStatusNone; filterRequest rejects new requests while it is AdStatusLoading.
     */
    protected AdStatus status = AdStatus.AdStatusNone;
    protected List<AdSource> strategies;
    protected Map<String, AdSource> readyList;
    protected LoadConfig loadConfig;
    /**
     * Written into load failure events as execution_scene 0 when true and 1 when false.
     */
    protected boolean strategyResolved;
    protected boolean autoLoad;
    protected AdInfo adInfo;

    /**
     * Keyed by AdSource.getUniqueKey, so sources sharing a key share one adapter instance.
     */
    private final Map<String, AdAdapter> adapterMap = new HashMap<String, AdAdapter>();
    /**
     * Milliseconds of the last request that passed filterRequest; rejected requests leave it
     * alone, so they do not extend the wait.
     */
    private long lastFilterPassTime;

    /**
     * Result of filterRequest: only WindFilterKeepGoing lets a load continue, each other value
     * names the check that stopped it.
     */
    public enum AdFilterResult {
        WindFilterKeepGoing,
        WindFilterInit,
        WindFilterParameter,
        WindFilterGdpr,
        WindFilterLoadingBreak,
        WindFilterLoadInterval
    }

    /**
     * Sends a request_strategy event with no source; the stage string is added only when the
     * entity is a PointEntityWind.
     */
    public void onStrategyLoad(WindMillAdRequest request, final String stage) {
        EventReporter.reportEvent("request_strategy", request, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    ((PointEntityWind) entity).setStrategy_stage(stage);
                }
            }
        });
    }

    /**
     * Looks up the cache only and never creates; returns null for a null source or a source with
     * no cached adapter.
     */
    protected AdAdapter getAdapter(AdSource source) {
        if (source == null) {
            return null;
        }
        return adapterMap.get(source.getUniqueKey());
    }

    protected Map<String, AdAdapter> getAdapterMap() {
        return adapterMap;
    }

    /**
     * Returns the cached adapter for the source when there is one; otherwise builds one by
     * reflection through its no-argument constructor. Any failure, such as a missing class, a
     * class that is not an AdAdapter or a null class name, is logged with the placement id and
     * yields null, and nothing is cached. The source itself must be non-null because its key is
     * read first.
     */
    protected AdAdapter createAdapter(WindMillAdRequest request, AdSource source, String className, WMAdConnector connector) {
        AdAdapter adapter = adapterMap.get(source.getUniqueKey());
        if (adapter != null) {
            // The connector is replaced on reuse so callbacks from the cached adapter reach the
            // caller of this load, not an earlier one.
            adapter.setConnector(connector);
            return adapter;
        }
        try {
            adapter = (AdAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
            adapter.setConnector(connector);
            // Cached only after construction and connector setup succeed, so a failed build leaves
            // no entry.
            adapterMap.put(source.getUniqueKey(), adapter);
            return adapter;
        } catch (Throwable e) {
            WMLogUtil.e("createAdapter " + className + " for " + (request != null ? request.getPlacementId() : "") + " failed: " + e);
        }
        return null;
    }

    /**
     * Returns null when the adapter exists and the source has a third-party app id. Otherwise it
     * returns ERROR_NOT_FOUND_ADAPTER (600301) for a null adapter, which is checked first, or code
     * 600100 with a message naming the source when the app id is empty.
     */
    protected WMAdapterError checkAdapterInit(AdAdapter adapter, AdSource source) {
        if (adapter == null) {
            return new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
        }
        if (TextUtils.isEmpty(source.getThirdAppId())) {
            return new WMAdapterError(WindMillError.ERROR_NOT_INIT.getErrorCode(), source.getName() + " app id is empty");
        }
        return null;
    }

    /**
     * Gives the adapter's simple class name and ready time as strings for event options;
     * ready_time reads 0 until the adapter calls setLoadSuccess(true).
     */
    protected Map<String, String> getAdapterInfo(AdAdapter adapter) {
        if (adapter == null) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        info.put("adapter", adapter.getClass().getSimpleName());
        info.put("ready_time", String.valueOf(adapter.getAdapterReadyTime()));
        return info;
    }

    protected String getTransId(AdAdapter adapter) {
        return adapter != null ? adapter.getTransId() : null;
    }

    /**
     * Checks run in order and the first failure wins: no context, missing request or empty
     * placement, GDPR denied, a load in progress, then the interval. Example: a pass at 10000 ms
     * and a call at 10400 give 400 < 1000, so WindFilterLoadInterval; a call at 11000 gives 1000,
     * passes and moves the mark to 11000.
     */
    protected AdFilterResult filterRequest(WindMillAdRequest request) {
        if (ClientMetadata.getInstance().getContext() == null) {
            return AdFilterResult.WindFilterInit;
        }
        if (request == null || TextUtils.isEmpty(request.getPlacementId())) {
            return AdFilterResult.WindFilterParameter;
        }
        if (PrivacySettings.getInstance().isGdprDenied()) {
            return AdFilterResult.WindFilterGdpr;
        }
        if (status == AdStatus.AdStatusLoading) {
            return AdFilterResult.WindFilterLoadingBreak;
        }
        long now = System.currentTimeMillis();
        if (now - lastFilterPassTime < LOAD_INTERVAL_MILLIS) {
            return AdFilterResult.WindFilterLoadInterval;
        }
        // Updated only on a full pass, so each call that passes uses up the slot and must stand
        // for a real load.
        lastFilterPassTime = now;
        return AdFilterResult.WindFilterKeepGoing;
    }

    /**
     * Uses the manager's source list when there is one, otherwise the controller's own strategies.
     */
    private List<AdSource> getSourceOrder(AdLoadManager manager) {
        if (manager != null && manager.getAdSources() != null) {
            return manager.getAdSources();
        }
        return strategies;
    }

    /**
     * Makes two passes over strategies: first the earliest source that preloaded successfully,
     * then the earliest one not yet failed. Returns null when strategies is null or every source
     * has failed.
     */
    protected AdSource getCurrentSource() {
        if (strategies != null) {
            for (AdSource source : strategies) {
                if (source.isPreloadSuccess()) {
                    return source;
                }
            }
            for (AdSource source : strategies) {
                if (!source.isPreloadFailed()) {
                    return source;
                }
            }
        }
        return null;
    }

    /**
     * Skips the given failed source and any already failed, and the first source left decides the
     * result. If that source has preloaded successfully it is returned with both pending flags
     * cleared; otherwise the result is null, so a lower success never wins while a higher source
     * is undecided. Example: order A failed, B loading, C loaded gives null; once B fails, C is
     * returned.
     */
    protected AdSource pickNextSource(AdLoadManager manager, AdSource failed) {
        List<AdSource> order = getSourceOrder(manager);
        if (order == null) {
            return null;
        }
        for (AdSource source : order) {
            if (source.equals(failed) || source.isPreloadFailed()) {
                continue;
            }
            if (source.isPreloadSuccess()) {
                source.setBackupPending(false);
                source.setPreloadPending(false);
                return source;
            }
            return null;
        }
        return null;
    }

    /**
     * True only when every source ahead of the loaded one has failed, so success is announced from
     * the highest undecided position. Example: order A, B, C with A failed and B loaded gives
     * true; with A still loading it gives false. Also true with no order, or when the loaded
     * source is missing from the order and every listed source has failed.
     */
    protected boolean shouldNotifySuccess(AdLoadManager manager, AdSource loaded) {
        List<AdSource> order = getSourceOrder(manager);
        if (order == null) {
            return true;
        }
        for (AdSource source : order) {
            if (source.equals(loaded)) {
                return true;
            }
            if (!source.isPreloadFailed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the names of sources that had neither succeeded nor failed at the timeout,
     * comma-separated as in A,B, and sends them as options.loading on a load_timeout error with
     * ERROR_LOAD_AD_TIME_OUT.
     */
    protected void reportLoadTimeout(WindMillAdRequest request, List<AdSource> sources, final String loadId) {
        final StringBuilder loading = new StringBuilder();
        if (sources != null) {
            for (AdSource source : sources) {
                if (!source.isPreloadSuccess() && !source.isPreloadFailed()) {
                    if (loading.length() > 0) {
                        loading.append(",");
                    }
                    loading.append(source.getName());
                }
            }
        }
        WindMillError error = WindMillError.ERROR_LOAD_AD_TIME_OUT;
        EventReporter.reportError("error", "load_timeout", request, null, error.getErrorCode(), "", error.getMessage(), new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("loading", loading.toString());
                    point.setOptions(options);
                }
            }
        });
    }

    /**
     * ready_count is the size of readyList when this is called, or 0 when readyList is null.
     */
    protected void reportCachedLoad(WindMillAdRequest request) {
        final int readyCount = readyList != null ? readyList.size() : 0;
        EventReporter.reportEvent("load_cache", request, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("ready_count", String.valueOf(readyCount));
                    ((PointEntityWind) entity).setOptions(options);
                }
            }
        });
    }

    /**
     * Sends a load_fail error carrying the load id, the waterfall's group id (null without a
     * waterfall) and whether the strategy was resolved.
     */
    protected void reportLoadFailure(AdSource source, Waterfall waterfall, final String loadId, WindMillAdRequest request, WindMillError error) {
        final String groupId = waterfall != null ? waterfall.group_id : null;
        EventReporter.reportError("error", "load_fail", request, source, error.getErrorCode(), "", error.getMessage(), new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    point.setGroup_id(groupId);
                    point.setExecution_scene(strategyResolved ? "0" : "1");
                }
            }
        });
    }

    /**
     * index is the winner's position in sources and count is the list size. Example: sources A, B,
     * C with winner B give index 1 and count 3; a null list gives -1 and 0. The winner's ecpm is
     * read inside the callback, so the winner must be non-null.
     */
    protected void reportStrategyReady(WindMillAdRequest request, final List<AdSource> sources, final AdSource winner, final String loadId) {
        EventReporter.report("strategy_ready", request, winner, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    point.setEcpm(String.valueOf(winner.getEcpm()));
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("index", String.valueOf(sources != null ? sources.indexOf(winner) : -1));
                    options.put("count", String.valueOf(sources != null ? sources.size() : 0));
                    point.setOptions(options);
                }
            }
        });
    }

    /**
     * Adds ecpm, plus load model and concurrent count when loadConfig is set, then merges the
     * adapter's class name and ready time into the options.
     */
    protected void reportLoadSuccess(final AdAdapter adapter, final AdSource source, final String loadId, WindMillAdRequest request) {
        EventReporter.report("load_success", request, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    point.setEcpm(String.valueOf(source.getEcpm()));
                    if (loadConfig != null) {
                        point.setLoad_model(String.valueOf(loadConfig.loadModel));
                        point.setConcurrent_count(String.valueOf(loadConfig.concurrentCount));
                    }
                    appendAdapterInfo(adapter, point);
                }
            }
        });
    }

    protected void reportAdapterLoad(WindMillAdRequest request, final AdAdapter adapter, AdSource source, final String loadId) {
        EventReporter.report("adapter_load", request, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    appendAdapterInfo(adapter, point);
                }
            }
        });
    }

    /**
     * Merges adapter info into a new copy of the point's options; adapter keys win on a clash
     * because they are put last. Example: {loading: A} plus the info gives {loading: A, adapter:
     * X, ready_time: 0}. Does nothing when the adapter or the point is null.
     */
    protected void appendAdapterInfo(AdAdapter adapter, PointEntityWind point) {
        Map<String, String> info = getAdapterInfo(adapter);
        if (info == null || point == null) {
            return;
        }
        // A new map is built so the point's existing options map is not modified.
        Map<String, String> options = new HashMap<String, String>();
        if (point.getOptions() != null) {
            options.putAll(point.getOptions());
        }
        options.putAll(info);
        point.setOptions(options);
    }

    /**
     * Rebuilds adInfo from the source before reporting, so the show event's ecpm matches what
     * adInfo exposes; with a null source the previous adInfo and its ecpm remain.
     */
    protected void reportPlayStart(WindMillAdRequest request, AdSource source) {
        refreshAdInfo(request, source);
        final String ecpm = adInfo != null ? adInfo.geteCPM() : null;
        EventReporter.report("show", request, source, new EventReporter.EventParamsCallback() {
            @Override
            public void fillParams(Object entity) {
                if (entity instanceof PointEntityWind) {
                    ((PointEntityWind) entity).setEcpm(ecpm);
                }
            }
        });
    }

    protected void reportPlayEvent(String event, AdSource source, WindMillAdRequest request) {
        // The event name gets the play_ prefix, e.g. click becomes play_click, and no extra fields
        // are added.
        EventReporter.report("play_" + event, request, source, null);
    }

    protected void refreshAdInfo(WindMillAdRequest request, AdSource source) {
        if (source == null) {
            return;
        }
        // A new AdInfo replaces the old one on each call with a source, then takes the ad type
        // from the request.
        adInfo = new AdInfo(source);
        adInfo.fillData(request);
    }

    /**
     * Only empties the adapter cache; this method does not call destroy on the adapters.
     */
    protected void release() {
        adapterMap.clear();
    }
}
