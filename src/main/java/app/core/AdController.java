/*
 * Holds the ad settings, loader and callback passed at construction, together with a Handler bound
 * to the main thread's Looper. The constructor only stores them.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import callback.AdCallback;

import loader.AdLoader;

import settings.AdSettings;

public final class AdController {

    private final AdSettings settings;
    private final AdLoader loader;
    private final AdCallback callback;

    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    public AdController(
            AdSettings settings,
            AdLoader loader,
            AdCallback callback) {

        this.settings = settings;
        this.loader = loader;
        this.callback = callback;
        
    }
}
