package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.PrivacySettings;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

// The rules the video, interstitial, banner and native ads rest on: VideoAdController's request filter, sources, timeout, frequency.
public class VideoAdControllerTest extends AdTestBase {

    private static final String SOURCE = "{'channel_id':1,'name':'n1','adapter_class':'standin.NetworkAdapter','app_id':'a','placement_id':'p1'";

    private final List<String> results = new ArrayList<String>();

    @Test
    public void requestFilter() throws Exception {
        start("'v_filter':{'strategy_expire_timestamp':3600,'sources':[" + SOURCE + ",'options':{'fill':'0','delay_ms':'100'}}]}");
        load("v_filter");
        await(1);
        load("");
        try {
            PrivacySettings.getInstance().setGdprConsent(false);
            load("v_filter");
        } finally {
            PrivacySettings.getInstance().setGdprConsent(true);
        }
        VideoAdController controller = load("v_filter");
        controller.loadAd(request("v_filter"), false);
        await(5);
        controller.loadAd(request("v_filter"), false);
        await(6);
        assertEquals("[ERROR_AD_NO_FILL, ERROR_PLACEMENT_ID_IS_EMPTY, ERROR_GDPR_DENIED, ERROR_AD_LOAD_FAIL_LOADING, ERROR_AD_NO_FILL, "
                + "ERROR_AD_LOAD_FAIL_INTERVAL]", results.toString());
    }

    @Test
    public void sourceWithoutAdapterGivesWayToNext() throws Exception {
        start("'v_missing':{'sources':[{'channel_id':2,'name':'n2','adapter_class':'standin.Missing','app_id':'a','placement_id':'p2'}," + SOURCE + "}]}");
        load("v_missing");
        await(1);
        assertEquals("loaded", results.get(0));
    }

    @Test
    public void loadTimeoutInSeconds() throws Exception {
        start("'v_slow':{'cache_expire_time':1,'sources':[" + SOURCE + ",'options':{'delay_ms':'1500'}}]}");
        load("v_slow");
        await(1);
        long begin = SystemClock.uptimeMillis();
        load("v_slow");
        await(2);
        long took = SystemClock.uptimeMillis() - begin;
        assertEquals("[loaded, ERROR_LOAD_AD_TIME_OUT]", results.toString());
        assertTrue("took " + took, took >= 1000 && took < 1500);
    }

    @Test
    public void loadTimeoutTakesLoadedLowerSource() throws Exception {
        start("'v_parallel':{'load_mode':2,'cache_expire_time':1,'sources':[" + SOURCE + ",'ecpm':90,'options':{'delay_ms':'1500'}},"
                + "{'channel_id':2,'name':'n2','adapter_class':'standin.NetworkAdapter','app_id':'a','placement_id':'p2','ecpm':40}]}");
        load("v_parallel");
        await(1);
        long begin = SystemClock.uptimeMillis();
        load("v_parallel");
        await(2);
        long took = SystemClock.uptimeMillis() - begin;
        assertEquals("[loaded, loaded]", results.toString());
        assertTrue("took " + took, took >= 1000 && took < 1500);
    }

    @Test
    public void frequencyCapAndShowingWithNothingLoaded() throws Exception {
        AppActivity activity = start("'v_cap':{'sources':[" + SOURCE + ",'frequency_cap':1}]}");
        VideoAdController shown = load("v_cap");
        VideoAdController other = load("v_cap");
        await(2);
        shown.showAd(activity, new HashMap<String, String>());
        await(4);
        assertFalse(other.isReady());
        other.showAd(activity, new HashMap<String, String>());
        VideoAdController again = load("v_cap");
        await(6);
        assertTrue(WindMillError.ERROR_AD_NO_FILL.getMessage().contains("code: " + WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode()));
        again.showAd(activity, new HashMap<String, String>());
        await(7);
        assertEquals("[loaded, loaded, first start, closed, ERROR_AD_LOAD_FAIL_INTERVAL, ERROR_AD_NO_FILL, ERROR_AD_NOT_READY]", results.toString());
    }

    private AppActivity start(String placement) {
        startServer("{" + placement + "}");
        return launch();
    }

    private VideoAdController controller(String placementId) {
        return new VideoAdController(request(placementId), new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                results.add("loaded");
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                results.add(error.name());
            }
        }, new VideoAdController.VideoAdPlayListener() {
            @Override
            public void onVideoAdPlayStart(AdInfo adInfo, boolean isFirst) {
                results.add(isFirst ? "first start" : "start");
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                results.add(error.name());
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                results.add("closed");
            }

            @Override
            public void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo) {
            }
        });
    }

    private static WindMillAdRequest request(String placementId) {
        return new WindMillAdRequest(WindMillAdRequest.AD_TYPE_REWARD, placementId, "user_1", null);
    }

    private VideoAdController load(String placementId) {
        VideoAdController controller = controller(placementId);
        controller.loadAd(request(placementId), false);
        return controller;
    }

    // waits until the listeners have given this many results
    private void await(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() >= count;
            }
        });
    }
}
