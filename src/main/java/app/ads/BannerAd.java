/*
 * Shows one banner ad at a time inside a layout passed in by the caller. showBanner destroys any
 * earlier banner and builds a new view. It attaches a listener that puts the view into the
 * container once the ad has loaded and is ready, then asks for an ad. The request carries the
 * configured user id and order number only when they are non-empty. All calls share the single
 * static view, so each call replaces the previous banner.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.banner.WMBannerAdListener;
import com.velrilio.sdk.banner.WMBannerAdRequest;
import com.velrilio.sdk.banner.WMBannerView;
import com.velrilio.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

import config.AdConfig;

public abstract class BannerAd extends Activity {

    /**
     * Only banner view alive. It is static, so it outlives the Activity that created it until the
     * next showBanner call destroys it.
     */
    private static WMBannerView bannerView;

    public static void showBanner(Activity activity, RelativeLayout container) {

        // Destroying the old view before the reference is overwritten releases its ad; otherwise a
        // second call would leave the first banner loaded but unreachable.
        if (null != bannerView) {
            bannerView.destroy();
        }
        bannerView = new WMBannerView(activity);

        // 开启自动动画
        bannerView.setAutoAnimation(true);

        // 设置广告事件监听，请在调用load广告之前设置，防止丢失回调；
        bannerView.setAdListener(new WMBannerAdListener() {
            // Runs after loadAd. The container is emptied first so repeated loads never stack
            // banners, and a null container just skips display.
            @Override
            public void onAdLoadSuccess(String placementId) {
                // Banner 广告数据准备好，
                if (null != bannerView && bannerView.isReady()) {
                    if (null != container) {
                        container.removeAllViews();
                        container.addView(bannerView);
                    }
                }
            }

            @Override
            public void onAdShown(AdInfo adInfo) {
            }

            @Override
            public void onAdLoadError(WindMillError error, String placementId) {
                Log.e("Sigmob", "Callback --> " + "BannerAd onError: 就是报错了" + ",Code:"
                        + error.getErrorCode() + ", 报错信息：" + error.getMessage());
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
            }

            @Override
            public void onAdAutoRefreshed(AdInfo info) {
            }

            @Override
            public void onAdAutoRefreshFail(WindMillError windMillError, String placementId) {
            }
        });

        Map<String, Object> options = new HashMap<String, Object>();
        // Stays empty when no user id is configured, and the request is still built with that
        // empty id.
        String userId = "";
        if (null != AdConfig.getUserId() && !"".equals(AdConfig.getUserId())) {
            userId = AdConfig.getUserId();
            options.put("user_id", userId);
        }
        if (null != AdConfig.getOrderNo() && !"".equals(AdConfig.getOrderNo())) {
            options.put("order_no", AdConfig.getOrderNo());
        }
        WMBannerAdRequest request =
                new WMBannerAdRequest(AdConfig.getBannerId(), userId, options);
        //开始请求广告
        if (null != bannerView) {
            bannerView.loadAd(request);
        }
    }
}
