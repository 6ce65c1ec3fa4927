/*
 * Turns a decoded waterfall reply into loader input. A non-zero code is reported through
 * onStrategyError with the server's message. Otherwise each channel becomes an AdSource for the
 * request's placement, and the waterfall's settings are copied into a LoadConfig. Both go to
 * onStrategySuccess along with the caller's stage number.
 */
package com.velrilio.sdk.strategy;

import com.squareup.wire.Wire;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.models.Channel;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StrategyResponseHandler
{
    public static void handle(int stage, WaterfallResponse response, WindMillAdRequest request, AdLoadManager.StrategyRequestListener listener)
    {
        // Without a listener the reply is dropped and no error is raised.
        if (listener == null) {
            return;
        }
        int code = Wire.get(response.code, WaterfallResponse.DEFAULT_CODE);
        if (code != 0) {
            listener.onStrategyError(null, null, code, response.error_message);
            return;
        }
        // A missing waterfall becomes an empty one. Success is then reported with zero sources and
        // default settings.
        Waterfall waterfall = response.waterfall != null ? response.waterfall : new Waterfall.Builder().build();
        List<AdSource> sources = new ArrayList<AdSource>();
        // Sources keep the channel order of the reply.
        for (Channel channel : waterfall.channels) {
            sources.add(new AdSource(channel, request.getPlacementId()));
        }
        listener.onStrategySuccess(stage, sources, buildConfig(waterfall), waterfall);
    }

    /**
     * Each absent scalar field takes its Waterfall default through Wire.get, while group_id is
     * copied as is and may be null.
     */
    private static LoadConfig buildConfig(Waterfall waterfall)
    {
        LoadConfig config = new LoadConfig();
        config.bidTimeout = Wire.get(waterfall.bid_timeout, Waterfall.DEFAULT_BID_TIMEOUT);
        config.groupId = waterfall.group_id;
        config.cacheExpireTime = Wire.get(waterfall.cache_expire_time, Waterfall.DEFAULT_CACHE_EXPIRE_TIME);
        config.preloadEnabled = Wire.get(waterfall.preload_enabled, Waterfall.DEFAULT_PRELOAD_ENABLED);
        config.preloadTimeout = Wire.get(waterfall.preload_timeout, Waterfall.DEFAULT_PRELOAD_TIMEOUT);
        config.abTestId = Wire.get(waterfall.ab_test_id, Waterfall.DEFAULT_AB_TEST_ID);
        // Derived rather than sent: ab_test_id 7 gives true, while 0 or any negative value gives
        // false.
        config.abTestEnabled = config.abTestId > 0;
        // Copies the reply's options into a mutable HashMap, so changes to config.options do not
        // touch the decoded message.
        config.options = new HashMap<String, String>(waterfall.options);
        config.loadModel = Wire.get(waterfall.load_mode, Waterfall.DEFAULT_LOAD_MODE);
        config.loadTimeout = Wire.get(waterfall.load_timeout, Waterfall.DEFAULT_LOAD_TIMEOUT);
        config.concurrentCount = Wire.get(waterfall.concurrent_count, Waterfall.DEFAULT_CONCURRENT_COUNT);
        return config;
    }
}
