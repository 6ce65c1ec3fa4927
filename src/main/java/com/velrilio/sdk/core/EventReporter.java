/*
 * Builds analytics entities from a request and a source, lets the caller set extra fields through
 * a callback, and posts the JSON to the log URL from ApiConfig. report always uses the category
 * track, while reportError takes a category and adds error fields. The callback runs synchronously
 * before serialization, so whatever it sets is sent. Exceptions raised while filling, serializing
 * or posting inside send are caught and logged.
 */
package com.velrilio.sdk.core;

import com.czhj.sdk.common.json.JSONSerializer;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdSource;
import com.velrilio.sdk.strategy.ApiConfig;
import com.velrilio.sdk.strategy.JsonRequester;

public class EventReporter {

    /**
     * Gets the entity typed as Object; callers check instanceof PointEntityWind before casting.
     */
    public interface EventParamsCallback {
        void fillParams(Object entity);
    }

    public static void report(String event, WindMillAdRequest request, AdSource source, EventParamsCallback callback) {
        send(createEntity("track", event, request, source), callback);
    }

    public static void reportEvent(String event, WindMillAdRequest request, EventParamsCallback callback) {
        // Same as report with no source, so the channel fields stay unset.
        report(event, request, null, callback);
    }

    public static void reportError(String category, String event, WindMillAdRequest request, AdSource source, int code, String subCode, String message, EventParamsCallback callback) {
        PointEntityWind entity = createEntity(category, event, request, source);
        entity.setError_code(String.valueOf(code));
        entity.setError_sub_code(subCode);
        entity.setError_message(message);
        send(entity, callback);
    }

    private static PointEntityWind createEntity(String category, String event, WindMillAdRequest request, AdSource source) {
        PointEntityWind entity = new PointEntityWind();
        entity.setCategory(category);
        entity.setAc_type(event);
        if (request != null) {
            entity.setPlacement_id(request.getPlacementId());
            entity.setAd_type(String.valueOf(request.getAdType()));
            // The request's load id is the default; callbacks that call setLoad_id later override
            // it.
            entity.setLoad_id(request.getLoadId());
        }
        if (source != null) {
            entity.setChannel_id(String.valueOf(source.getChannelId()));
            entity.setChannel_name(source.getName());
            entity.setChannel_placement_id(source.getChannelPlacementId());
        }
        // Creation time in milliseconds, taken before the callback runs.
        entity.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return entity;
    }

    private static void send(PointEntityWind entity, EventParamsCallback callback) {
        try {
            if (callback != null) {
                callback.fillParams(entity);
            }
            String body = JSONSerializer.Serialize(entity.toMap());
            String url = ApiConfig.getInstance().getLogUrl();
            // Skips the post when serialization gives null or the URL does not start with http,
            // logging the body instead; a null URL throws here and ends in the catch.
            if (body == null || !url.startsWith("http")) {
                WMLogUtil.d(WMLogUtil.TAG, "event not sent: " + body);
                return;
            }
            JsonRequester.post(url, body, null);
        } catch (Throwable e) {
            WMLogUtil.e("report event error: " + e.getMessage());
        }
    }
}
