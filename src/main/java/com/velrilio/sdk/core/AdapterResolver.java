/*
 * Maps a source to its adapter class name, or null for a null source.
 */
package com.velrilio.sdk.core;

import com.velrilio.sdk.strategy.AdSource;

public class AdapterResolver {
    public static String getAdapterClassName(AdSource source) {
        return source != null ? source.getAdapterClass() : null;
    }
}
