/*
 * Runs the rewarded-video flow and reports its result to the game's script layer. initAd builds a
 * request from the configured reward placement, user id and order number. loadAd then creates a
 * new ad, and a successful load either plays it at once or tells the game an ad is ready. The
 * reward callback stores transaction and eCPM details in the shared params map, and closing the
 * video sends them with an is_reward value. Load or play errors send is_reward 0 instead.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.reward.WMRewardInfo;

import common.ParamMap;

import java.util.HashMap;
import java.util.Map;

import config.AdConfig;

public class RewardAd {

    private static Activity activity;
    private static WMRewardAd rewardAd;
    private static WMRewardAdRequest request;
    /**
     * True when a load should end in immediate playback. initAd and showAd set it, and closing the
     * video clears it.
     */
    private static boolean pendingPlay = false;
    private static String adId = "";
    /**
     * Becomes 1 once the SDK reports the reward as earned, otherwise 0; it is reset before each
     * show so an earlier reward is not reported again.
     */
    private static int rewardFlag = 0;
    /**
     * Shared by the callbacks: onVideoRewarded fills it, while the close and error paths send it
     * and then clear it.
     */
    private static ParamMap params = new ParamMap();

    /**
     * Reports a failed attempt as is_reward 0, then clears params so the next video starts from an
     * empty map.
     */
    public static void sendRewardToJs() {
        params.set("is_reward", 0);
        AppActivity.callJsRewardFunction(params);
        params.clear();
    }

    /**
     * 加载成功之后调用播放
     *
     * @param isplay 加载成功后是否直接播放
     */
    public static void initAd(boolean isplay) {
        Log.e("Sigmob", "initAd");
        pendingPlay = isplay;
        adId = AdConfig.getRewardId();
        activity = AppActivity.AppActivityThis;
        Map<String, Object> options = new HashMap<String, Object>();
        String userId = "";
        if (null != AdConfig.getUserId() && !"".equals(AdConfig.getUserId())) {
            userId = AdConfig.getUserId();
            options.put("user_id", userId);
        }
        if (null != AdConfig.getOrderNo() && !"".equals(AdConfig.getOrderNo())) {
            options.put("order_no", AdConfig.getOrderNo());
        }
        options.put("reward_ad_id", adId);
        request = new WMRewardAdRequest(adId, userId, options);
        loadAd();
    }

    /**
     * 加载广告
     */
    public static void loadAd() {
        Log.e("Sigmob", "loadInitAd");
        rewardAd = new WMRewardAd(activity, request);
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                Log.e("Sigmob", "快快快快快快快");
                if (pendingPlay) {
                    showAd();
                } else {
                    AppActivity.loadADSuccess("sigmob");
                }
            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                Log.e("Sigmob", "开始播放了");
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                Log.e("Sigmob", "" + adInfo);
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                Log.e("Sigmob", "点击了广告");
                ParamMap map = new ParamMap();
                map.set("slot_id", AdConfig.getRewardId());
                map.set("order_no", AdConfig.getOrderNo());
                AppActivity.callJsFuntion("clickRewardAD", map.serialize());
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                Log.e("Sigmob", "广告关闭了");
                //广告关闭
                pendingPlay = false;
                // Example: if onVideoRewarded saw isReward true, rewardFlag is 1 and the integer 1
                // is sent; if it saw false or never ran, the string "2" is sent.
                params.set("is_reward", rewardFlag == 1 ? rewardFlag : "2");
                AppActivity.callJsRewardFunction(params);
                params.clear();
            }

            @Override
            public void onVideoAdPlayError(WindMillError windMillError, String placementId) {
                Log.e("Sigmob", "报错了，错误码2：" + windMillError.getErrorCode() + "，错误信息：" + windMillError.getMessage() + "，广告位id：" + adId);
                sendRewardToJs();
            }

            @Override
            public void onVideoAdLoadError(WindMillError windMillError, String placementId) {
                Log.e("Sigmob", "报错了，错误码1：" + windMillError.getErrorCode() + "，错误信息：" + windMillError.getMessage() + "，广告位id：" + adId);
                sendRewardToJs();
            }

            // Only stores the reward details; they are sent when onVideoAdClosed runs.
            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo wmRewardInfo) {
                params.set("transId", wmRewardInfo.getTrans_id());
                params.set("ecpm", adInfo.geteCPM());
                params.set("SdkType", "sigmob");
                params.set("SdkName", adInfo.getNetworkName());
                params.set("orderNo", AdConfig.getOrderNo());
                params.set("video_type", adInfo.getAdType());
                params.set("reward_ad_id", adId);
                params.set("network_ad_id", adInfo.getNetworkPlacementId());
                rewardFlag = wmRewardInfo.isReward() ? 1 : 0;
            }
        });
        if (null != rewardAd) {
            rewardAd.loadAd();
            // Tells the script layer that a load has started, right after loadAd is issued.
            AppActivity.callAdOnloadFunction("1");
        }
    }

    /**
     * 播放广告
     */
    public static void showAd() {
        try {
            if (null != rewardAd && rewardAd.isReady()) {
                Map<String, String> options = new HashMap<String, String>();
                Log.e("Sigmob", "开始播放广告");
                // Cleared before playback so that only this video's onVideoRewarded can set it to
                // 1.
                rewardFlag = 0;
                rewardAd.show(activity, options);
            } else {
                Log.e("Sigmob", "没有加载成功！" + RewardAd.activity);
                pendingPlay = true;
                rewardFlag = 0;
                if (activity == null) {
                    activity = AppActivity.AppActivityThis;
                }
                RewardAd ad = new RewardAd();
                ad.initAd(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during show or reload is reported as is_reward 0, so the script side
            // still gets a result.
            sendRewardToJs();
        }
    }
}
