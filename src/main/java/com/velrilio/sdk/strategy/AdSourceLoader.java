/*
 * Base for strategies that hand a placement's ad sources to an AdLoadListener. Subclasses call
 * dispatch to hand over each source at most once; the dispatched list skips repeats, and
 * nextSource finds the first source not yet handed over. dispatch then routes the source to error,
 * won or load according to its frequency cap and flags. The static checks tell whether a source's
 * adapter class can be loaded and whether its frequency cap is used up.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.core.AdapterResolver;
import com.velrilio.sdk.models.FreEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class AdSourceLoader
{
    protected final AdLoadManager.AdLoadListener listener;
    protected final List<AdSource> sources;
    protected boolean stopped;
    /**
     * Sources already handed over by dispatch; contains uses equals, which AdSource does not
     * override, so membership is by object identity.
     */
    private final List<AdSource> dispatched = new ArrayList<AdSource>();

    protected AdSourceLoader(AdLoadManager.AdLoadListener listener, List<AdSource> sources)
    {
        this.listener = listener;
        this.sources = sources;
    }

    /**
     * Returns null when the adapter class name resolves and the class loads by name, otherwise the
     * missing-adapter error; Throwable is caught, so a linkage error while loading the class also
     * counts as missing.
     */
    public static WindMillError checkInitError(AdSource source)
    {
        String className = AdapterResolver.getAdapterClassName(source);
        if (TextUtils.isEmpty(className)) {
            return WindMillError.ERROR_NOT_FOUND_ADAPTER;
        }
        try {
            Class.forName(className);
        } catch (Throwable e) {
            return WindMillError.ERROR_NOT_FOUND_ADAPTER;
        }
        return null;
    }

    public static WindMillError checkFrequency(AdSource source)
    {
        // A cap of zero or less means no limit; with cap 3, a recorded count of 3 fails and a
        // count of 2 passes.
        int cap = source.getFrequencyCap();
        if (cap > 0) {
            FreEntity entity = new FreEntity(source.getChannelId(), source.getPlacementId(), source.getChannelPlacementId());
            if (FrequencyRecorder.getInstance().getCount(entity) >= cap) {
                return WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL;
            }
        }
        return null;
    }

    public List<AdSource> getAdSources()
    {
        return sources;
    }

    public abstract void onSourceLoaded(AdSource finished);

    public abstract void load();

    public abstract void stop();

    // backups load in the background at once; in their turn they are handed over once more
    protected void startBackups()
    {
        // Iterates over a copy so the listener can change sources during the loop; backups get
        // onSourceLoad here but are not added to dispatched, so dispatch can still hand them over
        // later.
        for (AdSource source : new ArrayList<AdSource>(sources)) {
            if (source.isBackup() && checkFrequency(source) == null) {
                source.setBackupPending(true);
                listener.onSourceLoad(source);
            }
        }
    }

    protected AdSource nextSource()
    {
        for (AdSource source : new ArrayList<AdSource>(sources)) {
            if (!dispatched.contains(source)) {
                return source;
            }
        }
        return null;
    }

    protected void dispatch(AdSource source, boolean won)
    {
        // Calls on a stopped loader and repeats for the same source do nothing, so late calls
        // after stop are dropped.
        if (stopped || dispatched.contains(source)) {
            return;
        }
        dispatched.add(source);
        source.setPreloadPending(false);
        source.setBackupPending(false);
        WindMillError frequencyError = checkFrequency(source);
        if (frequencyError != null) {
            listener.onSourceError(source, frequencyError);
        } else if (won || source.isBackup() || source.isPreload()) {
            listener.onSourceWon(source);
        } else {
            listener.onSourceLoad(source);
        }
    }
}
