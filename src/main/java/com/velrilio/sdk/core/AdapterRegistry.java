/*
 * Process-wide list of adapters with no duplicates; register and unregister synchronize on the
 * singleton, so concurrent calls are serialized.
 */
package com.velrilio.sdk.core;

import com.velrilio.sdk.custom.AdAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterRegistry {
    private static final AdapterRegistry INSTANCE = new AdapterRegistry();

    private final List<AdAdapter> adapters = new ArrayList<AdAdapter>();

    public static AdapterRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(AdAdapter adapter) {
        // contains compares with equals, so an adapter equal to one already listed is skipped;
        // null is ignored.
        if (adapter != null && !adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    public synchronized void unregister(AdAdapter adapter) {
        if (adapter != null) {
            adapters.remove(adapter);
        }
    }
}
