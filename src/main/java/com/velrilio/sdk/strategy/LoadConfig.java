/*
 * A plain mutable bag of per-load settings with public fields and no logic; every field starts at
 * its Java default.
 */
package com.velrilio.sdk.strategy;

import java.util.Map;

public class LoadConfig
{
    public int bidTimeout;
    public String groupId;
    public int cacheExpireTime;
    public boolean preloadEnabled;
    public int preloadTimeout;
    public boolean abTestEnabled;
    public int abTestId;
    public Map<String, String> options;
    public int loadModel;
    public int loadTimeout;
    public int concurrentCount;
}
