/*
 * Loads a native feed ad and places it in a layout passed in by the caller. loadNativeAd stores
 * the activity and container in static fields and requests ads for the configured native
 * placement, with the width set to 300 dp converted to pixels. On load success it keeps the
 * returned list and calls renderAd. renderAd takes the first ad and wires its dislike and video
 * callbacks. It then adds either the express view built by the SDK or a new native container that
 * a binder fills. Choosing a dislike option or finishing the video empties the container.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.natives.WMNativeAd;
import com.velrilio.sdk.natives.WMNativeAdContainer;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import binder.NativeAdBinder;
import config.AdConfig;
import config.DeviceCheck;

public abstract class NativeAd extends Activity {

    private static WMNativeAd nativeAd;
    /**
     * Raw list holding the last non-empty load result; renderAd casts its first entry to
     * WMNativeAdData.
     */
    private static List adList;
    private static RelativeLayout container;
    private static Activity activity;

    /**
     * Assumes loadNativeAd has already stored container. The ad callbacks call this to take the ad
     * off the screen.
     */
    public static void clearContainer() {
        container.removeAllViews();
    }

    /**
     * Runs before the ad is attached so that the dislike and media callbacks are in place. Both
     * send their closing events to clearContainer.
     */
    private static void bindInteraction(WMNativeAdData ad) {
        // 广告点击交互设置
        ad.setDislikeInteractionCallback(activity, new WMNativeAdData.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                Log.e("Sigmob", "选择框出现了");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                Log.e("Sigmob", "选择了" + position + ",信息：" + value + "，其实是：" + enforce);
                clearContainer();
            }

            @Override
            public void onCancel() {
                Log.e("Sigmob", "用户点击了取消");
            }
        });
        // 广告视频播放监听设置
        ad.setMediaListener(new WMNativeAdData.NativeADMediaListener() {
            @Override
            public void onVideoLoad() {
                Log.e("Sigmob", "加载成功");
            }

            @Override
            public void onVideoError(WindMillError windMillError) {
                Log.e("Sigmob", "错误：" + windMillError.getErrorCode() + "，错误信息：" + windMillError.getMessage());
            }

            @Override
            public void onVideoStart() {
                Log.e("Sigmob", "播放开始");
            }

            @Override
            public void onVideoPause() {
                Log.e("Sigmob", "播放暂停");
            }

            @Override
            public void onVideoResume() {
            }

            @Override
            public void onVideoCompleted() {
                Log.e("Sigmob", "播放完成");
                clearContainer();
            }
        });
    }

    public static void loadNativeAd(Activity mActivity, RelativeLayout nativeContainer) {
        Map<String, Object> options = new HashMap<String, Object>();
        // Kept in static fields because renderAd and the callbacks use them later, after this
        // method has returned.
        container = nativeContainer;
        activity = mActivity;
        //（非自渲染）广告宽高
        options.put("ad_key_width", DeviceCheck.dpToPx(mActivity, 300.0F));
        options.put("ad_key_height", 0);

        WMNativeAdRequest nativeAdRequest =
                new WMNativeAdRequest(AdConfig.getNativeId(), AdConfig.getUserId(), 1, options);

        nativeAd = new WMNativeAd(mActivity, nativeAdRequest);
        nativeAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
            @Override
            public void onError(WindMillError error, String placementId) {
                Log.e("Sigmob", "错误：" + error.getErrorCode() + "，错误信息：" + error.getMessage() + "，广告id：" + placementId);
            }

            @Override
            public void onFeedAdLoad(String placementId) {
                List<WMNativeAdData> data = nativeAd.getNativeADDataList();
                // A null or empty result is ignored, which leaves any earlier adList and rendered
                // view as they were.
                if (data != null && data.size() > 0) {
                    adList = data;
                    renderAd();
                }
            }
        });
    }

    /**
     * 模板或者自渲染
     */
    public static void renderAd() {
        if (adList != null && adList.size() > 0) {
            // Only the first ad is shown, even when the load returned several.
            WMNativeAdData ad = (WMNativeAdData) adList.get(0);
            bindInteraction(ad);

            if (ad.isExpressAd()) {
                // render is called before getExpressAdView is read; the returned view then
                // replaces whatever the container held.
                ad.render();
                View view = ad.getExpressAdView();
                if (container != null) {
                    container.removeAllViews();
                    container.addView(view);
                }
            } else {
                Log.e("Sigmob", "不进行自渲染,只模板渲染");

                WMNativeAdContainer nativeAdContainer = new WMNativeAdContainer(activity);

                NativeAdBinder nativeAdBinder = new NativeAdBinder();

                // Non-express ads are laid out by NativeAdBinder inside a new WMNativeAdContainer,
                // which then replaces what the container held.
                ad.connectAdToView(activity, nativeAdContainer, nativeAdBinder);

                if (container != null) {
                    container.removeAllViews();
                    container.addView(nativeAdContainer);
                }
            }
        }
    }
}
