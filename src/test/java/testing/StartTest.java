package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.ads.RewardAd;

public class StartTest extends AdTestBase {

    @Test
    public void loadBeforeStartFailsThenStartLetsItLoad() throws Exception {
        startServer("{'reward_main':{'load_timeout':3,'sources':[{'channel_id':11,'name':'sv',"
                + "'adapter_class':'standin.NetworkAdapter','app_id':'a1','placement_id':'p1','ecpm':120}]}}");
        RewardAd.initAd(false);
        waitFor(scriptContains("window.callJsRewardFunction({\"is_reward\":0})"));
        boolean notInit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sigmob")) {
            notInit |= item.msg.contains(String.valueOf(WindMillError.ERROR_NOT_INIT.getErrorCode()));
        }
        assertTrue(notInit);

        AppActivity activity = launch();
        assertEquals("1", PrefsUtil.getPreferences(activity).getString("init_status", ""));
        RewardAd.initAd(false);
        waitFor(scriptContains("window.loadADSuccess"));
    }
}
