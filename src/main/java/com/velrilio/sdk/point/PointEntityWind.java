/*
 * Builds a tracking event record: each setter stores its string under a fixed snake_case key
 * through the inherited put, and toMap adds a separate options map on top of the base entries. The
 * options map is kept apart from those keyed fields, so it goes out nested as one value under the
 * key options.
 */
package com.velrilio.sdk.point;

import com.czhj.sdk.common.mta.PointEntityBase;

import java.util.HashMap;
import java.util.Map;

public class PointEntityWind extends PointEntityBase {
    /**
     * Copy of the caller's map, or null; it is kept apart from the put fields and emitted only by
     * toMap.
     */
    private Map<String, String> options;

    /**
     * Each setter below writes one field under the key shown, and a null value is passed to put as
     * it is.
     */
    public void setCategory(String v) {
        put("category", v);
    }

    public void setAc_type(String v) {
        put("ac_type", v);
    }

    public void setPlacement_id(String v) {
        put("placement_id", v);
    }

    public void setAd_type(String v) {
        put("ad_type", v);
    }

    public void setChannel_id(String v) {
        put("channel_id", v);
    }

    public void setChannel_name(String v) {
        put("channel_name", v);
    }

    public void setChannel_placement_id(String v) {
        put("channel_placement_id", v);
    }

    public void setTimestamp(String v) {
        put("timestamp", v);
    }

    public void setError_code(String v) {
        put("error_code", v);
    }

    public void setError_sub_code(String v) {
        put("error_sub_code", v);
    }

    public void setError_message(String v) {
        put("error_message", v);
    }

    public void setHb_response(String v) {
        put("hb_response", v);
    }

    public void setHb_id(String v) {
        put("hb_id", v);
    }

    public void setExecution_scene(String v) {
        put("execution_scene", v);
    }

    public void setGroup_id(String v) {
        put("group_id", v);
    }

    public void setAb_test(String v) {
        put("ab_test", v);
    }

    public void setIs_success(String v) {
        put("is_success", v);
    }

    public void setStrategy_stage(String v) {
        put("strategy_stage", v);
    }

    public void setCustom_info(String v) {
        put("custom_info", v);
    }

    public void setAd_position_custom_info(String v) {
        put("ad_position_custom_info", v);
    }

    public void setIs_out_sdk(String v) {
        put("is_out_sdk", v);
    }

    public void setEcpm(String v) {
        put("ecpm", v);
    }

    public void setSub_category(String v) {
        put("sub_category", v);
    }

    public void setLoad_model(String v) {
        put("load_model", v);
    }

    public void setConcurrent_count(String v) {
        put("concurrent_count", v);
    }

    public void setLoad_type(String v) {
        put("load_type", v);
    }

    public void setAuto_load(String v) {
        put("auto_load", v);
    }

    public void setPlatform_trans_id(String v) {
        put("platform_trans_id", v);
    }

    /**
     * Returns the internal copy itself, so edits made through it do show up in toMap.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Copies the map so later changes by the caller do not reach this event; null clears the
     * options.
     */
    public void setOptions(Map<String, String> options) {
        this.options = options != null ? new HashMap<String, String>(options) : null;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        // A null and an empty options map both add no options entry, so a consumer cannot tell the
        // two apart.
        if (options != null && !options.isEmpty()) {
            map.put("options", options);
        }
        return map;
    }
}
