// Stand-in for the maker's common library (com.czhj): an event point, its fields kept in order.
package com.czhj.sdk.common.mta;

import java.util.LinkedHashMap;
import java.util.Map;

public class PointEntityBase {

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    protected void put(String key, Object value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<String, Object>(fields);
    }

    public void setLoad_id(String v) {
        put("load_id", v);
    }

    public void setScene_id(String v) {
        put("scene_id", v);
    }

    public void setScene_desc(String v) {
        put("scene_desc", v);
    }
}
