// Stand-in for the ad networks' SDKs: one adapter whose fill, price and timing come from its source's options in the waterfall.
package standin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.AdAdapter;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NetworkAdapter extends AdAdapter {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private WindMillAdRequest request;
    private AdSource source;
    private View adView;
    private NetworkNativeAdData nativeAdData;

    static String option(AdSource source, String key, String defaultValue) {
        Map<String, String> options = source.getExtraOptions();
        String value = options != null ? options.get(key) : null;
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    static long playMs(AdSource source) {
        return Long.parseLong(option(source, "play_ms", "50"));
    }

    static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public boolean isReady(AdSource source) {
        return isLoadSuccess();
    }

    @Override
    public Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdSource source) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("token", source.getName() + "-" + UUID.randomUUID().toString());
        return options;
    }

    @Override
    public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, final AdSource source, final boolean isBidding) {
        this.activity = activity;
        this.request = request;
        this.source = source;
        nativeAdData = null;
        setLoadSuccess(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("0".equals(option(source, "fill", "1"))) {
                    int code = Integer.parseInt(option(source, "error_code", "300001"));
                    getConnector().adapterDidFailToLoadAd(NetworkAdapter.this, source, new WMAdapterError(code, "no fill"));
                    return;
                }
                setLoadSuccess(true);
                if (isBidding) {
                    String price = option(source, "price", String.valueOf(source.getEcpm()));
                    getConnector().adapterDidLoadBiddingPriceSuccess(NetworkAdapter.this, source, price);
                } else {
                    getConnector().adapterDidLoadAdReady(NetworkAdapter.this, source);
                    getConnector().adapterDidLoadAdSuccessAd(NetworkAdapter.this, source);
                }
            }
        }, Long.parseLong(option(source, "delay_ms", "10")));
    }

    @Override
    public void showInnerAd(Activity activity, ViewGroup container, final AdSource source) {
        final int adType = request != null ? request.getAdType() : WindMillAdRequest.AD_TYPE_REWARD;
        final boolean video = adType == WindMillAdRequest.AD_TYPE_REWARD || adType == WindMillAdRequest.AD_TYPE_INTERSTITIAL;
        ViewGroup parent = video && activity != null ? (ViewGroup) activity.getWindow().getDecorView() : container;
        if (parent == null) {
            getConnector().adapterDidFailToPlayingAd(this, source,
                    new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "no view to show the ad in"));
            return;
        }
        TextView view = new TextView(parent.getContext());
        view.setText(source.getName() + (video ? " video" : " ad"));
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor(video ? "#0D47A1" : "#1B5E20"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConnector().adapterDidAdClick(NetworkAdapter.this, source);
            }
        });
        if (video || adType == WindMillAdRequest.AD_TYPE_SPLASH) {
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            parent.addView(view);
        }
        adView = view;
        markShown(source);
        if (video || adType == WindMillAdRequest.AD_TYPE_SPLASH) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adType == WindMillAdRequest.AD_TYPE_REWARD) {
                        transId = UUID.randomUUID().toString();
                        getConnector().adapterDidRewardAd(NetworkAdapter.this, source, !"0".equals(option(source, "reward", "1")));
                    }
                    if (video) {
                        getConnector().adapterDidPlayEndAd(NetworkAdapter.this, source);
                    }
                    removeFromParent(adView);
                    adView = null;
                    getConnector().adapterDidCloseAd(NetworkAdapter.this, source);
                }
            }, playMs(source));
        }
    }

    void markShown(AdSource source) {
        setLoadSuccess(false);
        getConnector().adapterDidStartPlayingAd(this, source);
    }

    @Override
    public List<WMNativeAdData> getNativeAdDataList() {
        if (nativeAdData == null) {
            nativeAdData = new NetworkNativeAdData(this, activity, source);
        }
        List<WMNativeAdData> list = new ArrayList<WMNativeAdData>();
        list.add(nativeAdData);
        return list;
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeFromParent(adView);
        adView = null;
        if (nativeAdData != null) {
            nativeAdData.destroy();
            nativeAdData = null;
        }
        setLoadSuccess(false);
        activity = null;
        request = null;
        source = null;
    }
}
