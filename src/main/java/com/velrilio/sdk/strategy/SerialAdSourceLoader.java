package com.velrilio.sdk.strategy;

import java.util.List;

public class SerialAdSourceLoader extends AdSourceLoader
{
    private AdSource current;

    public SerialAdSourceLoader(AdLoadManager.AdLoadListener listener, List<AdSource> sources, int loadTimeout)
    {
        super(listener, sources);
    }

    @Override
    public void load()
    {
        startBackups();
        loadNext();
    }

    @Override
    public void onSourceLoaded(AdSource finished)
    {
        if (finished == current) {
            loadNext();
        }
    }

    @Override
    public void stop()
    {
        stopped = true;
    }

    private void loadNext()
    {
        if (stopped) {
            return;
        }
        AdSource next = nextSource();
        if (next != null) {
            current = next;
            dispatch(next, false);
        }
    }
}
