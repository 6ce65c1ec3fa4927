/*
 * Loads ad sources in the order nextSource() hands them out, moving to the next when the current
 * source finishes, or starting the next alongside it if loadTimeout seconds pass while the current
 * one is still loading. The timeout runs on the main-thread Handler; stop() sets the shared
 * stopped flag and cancels any pending timeout, so no further source is dispatched.
 */
package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class PriorityAdSourceLoader extends AdSourceLoader
{
    private final int loadTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSource current;

    // the current source is still loading after loadTimeout: start the next one as well
    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (current != null && !current.isPreloadSuccess() && !current.isPreloadFailed()) {
                loadNext(true);
            }
        }
    };

    public PriorityAdSourceLoader(AdLoadManager.AdLoadListener listener, List<AdSource> sources, int loadTimeout)
    {
        super(listener, sources);
        this.loadTimeout = loadTimeout;
    }

    @Override
    public void load()
    {
        startBackups();
        loadNext(false);
    }

    @Override
    public void onSourceLoaded(AdSource finished)
    {
        // A finish from a source already overtaken by a timeout is not the current one, so it does
        // not advance the chain a second time.
        if (finished == current) {
            loadNext(false);
        }
    }

    @Override
    public void stop()
    {
        stopped = true;
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Clears any queued timeout first so at most one is pending; won is true only when called from
     * the timeout.
     */
    private void loadNext(boolean won)
    {
        handler.removeCallbacks(timeoutRunnable);
        if (stopped) {
            return;
        }
        AdSource next = nextSource();
        if (next == null) {
            return;
        }
        current = next;
        if (loadTimeout > 0) {
            // loadTimeout is in seconds, so 3 posts after 3000 ms; zero or less arms no timeout.
            handler.postDelayed(timeoutRunnable, loadTimeout * 1000L);
        }
        dispatch(next, won);
    }
}
