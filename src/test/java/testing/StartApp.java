package testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.SplashAdLoader;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import app.ads.BannerAd;
import app.ads.InterstitialAd;
import app.ads.NativeAd;
import app.ads.RewardAd;

// The README's start: AppActivity as Android starts it, the game asking for each ad through app.ads.
public class StartApp extends AdTestBase {

    private boolean splashClosed;

    @Test
    public void run() throws Exception {
        startServer(new String(Files.readAllBytes(Paths.get("stubs/adserver.json")), "UTF-8"));
        System.out.println("ad server (stand-in): " + server.getUrl());
        final AppActivity activity = launch();
        System.out.println("AppActivity started the SDK");

        System.out.println("== reward video");
        RewardAd.initAd(false);
        waitFor(scriptContains("loadADSuccess"));
        RewardAd.showAd();
        waitFor(scriptContains("callJsRewardFunction"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.rewards.size() > 0;
            }
        });
        System.out.println("ad server got the reward callback: " + server.rewards.get(0));

        System.out.println("== interstitial");
        InterstitialAd.showAd();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events("interstitial_main", "close") > 0;
            }
        });
        System.out.println("interstitial shown and closed");

        System.out.println("== banner");
        BannerAd.showBanner(activity, activity.bannerContainer);
        waitFor(hasText(activity.bannerContainer));
        System.out.println("banner container holds: " + texts(activity.bannerContainer));

        System.out.println("== native");
        NativeAd.loadNativeAd(activity, activity.nativeContainer);
        waitFor(hasText(activity.nativeContainer));
        System.out.println("native container holds: " + texts(activity.nativeContainer));

        System.out.println("== splash");
        WMSplashAdRequest request = new WMSplashAdRequest("splash_main", "user_1", null, "Back end", "a Cocos game", false);
        new SplashAdLoader(activity, request, new SplashAdLoader.SplashAdListener() {
            @Override
            public void onSplashAdSuccessPresent(AdInfo adInfo) {
                System.out.println("splash shown: " + texts(activity.getWindow().getDecorView()));
            }

            @Override
            public void onSplashAdSuccessLoad(String placementId) {
                System.out.println("splash loaded: " + placementId);
            }

            @Override
            public void onSplashAdFailToLoad(WindMillError error, String placementId) {
                System.out.println("splash failed: " + error.getMessage());
                splashClosed = true;
            }

            @Override
            public void onSplashAdClicked(AdInfo adInfo) {
            }

            @Override
            public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd splashEyeAd) {
                System.out.println("splash closed");
                splashClosed = true;
            }
        }).loadAdInto(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splashClosed;
            }
        });
        System.out.println("event points the ad server received: " + server.events.size());
    }

    private int events(String placementId, String event) {
        int count = 0;
        synchronized (server.events) {
            for (int i = 0; i < server.events.size(); i++) {
                if (placementId.equals(server.events.get(i).optString("placement_id"))
                        && event.equals(server.events.get(i).optString("ac_type"))) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Callable<Boolean> hasText(final ViewGroup group) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(group).length() > 0;
            }
        };
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
