/*
 * Priority loading with the timeout forced to 0, so the loadTimeout argument is ignored and each
 * source waits for the previous one to finish.
 */
package com.velrilio.sdk.strategy;

import java.util.List;

public class SerialAdSourceLoader extends PriorityAdSourceLoader
{
    public SerialAdSourceLoader(AdLoadManager.AdLoadListener listener, List<AdSource> sources, int loadTimeout)
    {
        super(listener, sources, 0);
    }
}
