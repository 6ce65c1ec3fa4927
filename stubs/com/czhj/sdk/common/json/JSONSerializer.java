// Stand-in for the maker's common library (com.czhj): turns maps, lists and point entities into JSON text over org.json.
package com.czhj.sdk.common.json;

import com.czhj.sdk.common.mta.PointEntityBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class JSONSerializer {

    public static String Serialize(Object o) {
        if (o == null) {
            return null;
        }
        try {
            Object value = convert(o);
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            if (value instanceof Number) {
                return JSONObject.numberToString((Number) value);
            }
            return String.valueOf(value);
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
        if (o instanceof PointEntityBase) {
            return convert(((PointEntityBase) o).toMap());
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
        if (o.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(o);
            for (int i = 0; i < length; i++) {
                array.put(convert(Array.get(o, i)));
            }
            return array;
        }
        return o.toString();
    }
}
