// Stand-in for the maker's common library (com.czhj): turns maps, lists and point entities into JSON text over org.json.
package com.czhj.sdk.common.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class JSONSerializer {

    public static String Serialize(Object o) {
        if (o == null) {
            return null;
        }
        try {
            return String.valueOf(convert(o));
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convert(Object o) throws Exception {
        if (o == null || o == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONObject || o instanceof JSONArray
                || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                object.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
            }
            return object;
        }
        if (o instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) o) {
                array.put(convert(item));
            }
            return array;
        }
        return o.toString();
    }
}
