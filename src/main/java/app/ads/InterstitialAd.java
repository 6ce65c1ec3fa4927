/*
 * Loads and shows full-screen interstitial ads in a loop that either shows the ad or loads one.
 * showAd plays the current ad if it is ready. Otherwise it marks a show as pending and creates a
 * new instance, which builds a request from the configured placement, user id and order number and
 * loads a fresh ad. That ad's load-success callback calls showAd again while the pending flag is
 * set. The ad object, activity and pending flag are static and shared by every instance, while the
 * request and placement id belong to the instance that started the load.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.interstitial.WMInterstitialAd;
import com.velrilio.sdk.interstitial.WMInterstitialAdListener;
import com.velrilio.sdk.interstitial.WMInterstitialAdRequest;
import com.velrilio.sdk.models.AdInfo;

import common.ParamMap;

import java.util.HashMap;
import java.util.Map;

import config.AdConfig;

public class InterstitialAd {

    private static Activity activity;
    private static WMInterstitialAd interstitialAd;
    private static String tag = "Sigmob_Inters";
    private static ParamMap params = new ParamMap();
    /**
     * Set when a show is asked for before an ad is ready, and cleared only when an ad closes, so
     * any successful load before then plays at once.
     */
    private static boolean pendingShow = false;
    private String adId = "";
    private static int adState = 0;
    private WMInterstitialAdRequest request;

    /**
     * 播放广告
     */
    public static void showAd() {
        try {
            if (null != interstitialAd && interstitialAd.isReady()) {
                Map<String, String> options = new HashMap<String, String>();
                Log.e(tag, "开始播放广告");
                adState = 1;
                interstitialAd.show(activity, options);
            } else {
                Log.e(tag, "没有加载成功！");
                // Marks the show as wanted so that onInterstitialAdLoadSuccess plays the ad as
                // soon as the load finishes.
                pendingShow = true;
                adState = 0;
                // Falls back to the game activity when no earlier load has stored one, for example
                // on the very first call.
                if (activity == null) {
                    activity = AppActivity.AppActivityThis;
                }
                InterstitialAd ad = new InterstitialAd();
                ad.requestAd(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestAd(Activity mActivity) {
        adId = AdConfig.getInterstitialId();
        activity = mActivity;
        Map<String, Object> options = new HashMap<String, Object>();
        String userId = "";
        if (null != AdConfig.getUserId() && !"".equals(AdConfig.getUserId())) {
            userId = AdConfig.getUserId();
            options.put("user_id", userId);
        }
        if (null != AdConfig.getOrderNo() && !"".equals(AdConfig.getOrderNo())) {
            options.put("order_no", AdConfig.getOrderNo());
        }

        request = new WMInterstitialAdRequest(adId, userId, options);
        loadInterstitial();
    }

    public void loadInterstitial() {
        // Replaces the shared ad object on each load, so showAd sees the most recent one;
        // requestAd must run first so that request and activity are set.
        interstitialAd = new WMInterstitialAd(activity, request);
        interstitialAd.setInterstitialAdListener(new WMInterstitialAdListener() {
            @Override
            public void onInterstitialAdClicked(AdInfo adInfo) {
                Log.e(tag, "点击了广告");
            }

            @Override
            public void onInterstitialAdClosed(AdInfo adInfo) {
                Log.e(tag, "广告关闭了");
                pendingShow = false;
            }

            @Override
            public void onInterstitialAdLoadError(WindMillError windMillError, String placementId) {
                Log.e(tag, "报错了，错误码：" + windMillError.getErrorCode() + "，错误信息：" + windMillError.getMessage() + "，广告位id：" + adId);
            }

            @Override
            public void onInterstitialAdLoadSuccess(String placementId) {
                Log.e(tag, "快快快快快快快");
                // Plays only while a show is pending; otherwise the loaded ad just waits until
                // showAd is called.
                if (pendingShow) {
                    Log.e(tag, "快点播放啊");
                    showAd();
                }
            }

            @Override
            public void onInterstitialAdPlayEnd(AdInfo adInfo) {
                // Reads the eCPM only for logging; nothing is stored or reported from this
                // callback.
                Log.e(tag, "获取ecpm：===========" + adInfo.geteCPM());
            }

            @Override
            public void onInterstitialAdPlayError(WindMillError windMillError, String placementId) {
                Log.e(tag, "报错了，错误码：" + windMillError.getErrorCode() + "，错误信息：" + windMillError.getMessage() + "，广告位id：" + adId);
            }

            @Override
            public void onInterstitialAdPlayStart(AdInfo adInfo) {
                Log.e(tag, "获取ecpm：===========" + adInfo.geteCPM());
            }
        });
        if (null != interstitialAd) {
            interstitialAd.loadAd();
        }
    }
}
