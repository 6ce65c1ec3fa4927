/*
 * Collects key/value pairs in insertion order and serializes them as one JSON object string; clear
 * empties it for reuse.
 */
package common;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamMap {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Setting an existing key replaces its value but keeps its original position in the output.
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }

    public String serialize() {
        return new JSONObject(values).toString();
    }
}
