/*
 * Loads every source at once: backups are started first, then each source is dispatched in list
 * order without waiting for any result.
 */
package com.velrilio.sdk.strategy;

import java.util.ArrayList;
import java.util.List;

public class ParallelAdSourceLoader extends AdSourceLoader
{
    public ParallelAdSourceLoader(AdLoadManager.AdLoadListener listener, List<AdSource> sources)
    {
        super(listener, sources);
    }

    @Override
    public void load()
    {
        startBackups();
        for (AdSource source : new ArrayList<AdSource>(sources)) {
            dispatch(source, false);
        }
    }

    @Override
    public void onSourceLoaded(AdSource finished)
    {
        // every source was started at once in load()
    }

    @Override
    public void stop()
    {
        // Only blocks further dispatch calls; loads already handed over are not cancelled.
        stopped = true;
    }
}
