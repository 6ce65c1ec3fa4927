/*
 * Drives RewardAd against reward_main, one source with ecpm 120 and a /reward callback, and checks
 * the scripts sent through the JavaScript bridge and what the server receives. The first test
 * loads, shows, clicks and earns a reward, and checks that the server's reward callback carries
 * the same transaction id. The others check is_reward when the network grants no reward and when
 * loading finds no fill.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.velrilio.sdk.WindMillError;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import app.ads.RewardAd;

public class RewardAdTest extends AdTestBase {

    /**
     * %s receives the source's options, e.g. 'play_ms':'500' or 'fill':'0'.
     */
    private static final String SOURCE = "{'reward_main':{'load_timeout':3,'sources':[{'channel_id':11,'name':'sv',"
            + "'adapter_class':'standin.NetworkAdapter','app_id':'a1','placement_id':'p1','ecpm':120,"
            + "'reward_callback_url':'/reward','options':{%s}}]}}";

    @Test
    public void loadShowClickRewardAndCallbackPost() throws Exception {
        startServer(String.format(SOURCE, "'play_ms':'500'"));
        final ViewGroup decor = (ViewGroup) launch().getWindow().getDecorView();
        final int before = decor.getChildCount();
        RewardAd.initAd(false);
        waitFor(scriptContains("window.loadADSuccess(\"sigmob\")"));
        RewardAd.showAd();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return decor.getChildCount() > before;
            }
        });
        View player = decor.getChildAt(before);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // performClick returns true only if a click listener ran, so the full-height player must
        // handle clicks.
        assertTrue(player.performClick());
        waitFor(scriptContains("window.clickRewardAD("));
        JSONObject click = json("window.clickRewardAD(");
        assertEquals("reward_main", click.getString("slot_id"));
        assertEquals("order_1", click.getString("order_no"));

        // By the time is_reward 1 is sent, the player is gone from the decor view and the reward
        // payload carries a transId and ecpm 120.
        waitFor(scriptContains("\"is_reward\":1"));
        JSONObject reward = json("window.callJsRewardFunction(");
        final String transId = reward.getString("transId");
        assertFalse(transId.isEmpty());
        assertEquals("120", reward.getString("ecpm"));
        assertEquals(before, decor.getChildCount());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.rewards.size() == 1;
            }
        });
        // The server's reward callback must carry the same id as thirdTransId.
        assertEquals(transId, server.rewards.get(0).getString("thirdTransId"));
    }

    @Test
    public void networkWithoutRewardGivesNoReward() throws Exception {
        startServer(String.format(SOURCE, "'reward':'0'"));
        launch();
        RewardAd.initAd(true);
        waitFor(scriptContains("window.callJsRewardFunction("));
        // With reward 0 in the options, is_reward arrives as 2 instead of 1.
        assertEquals("2", json("window.callJsRewardFunction(").getString("is_reward"));
    }

    @Test
    public void loadErrorGivesNoReward() throws Exception {
        startServer(String.format(SOURCE, "'fill':'0'"));
        launch();
        RewardAd.initAd(false);
        // No fill sends is_reward 0 and never a load success script.
        waitFor(scriptContains("window.callJsRewardFunction({\"is_reward\":0})"));
        assertFalse(scriptContains("loadADSuccess").call());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first load_fail is judged: it must be reward_main's, carry the no-fill
                // code and mention 300001 in its message.
                synchronized (server.events) {
                    for (JSONObject event : server.events) {
                        if ("load_fail".equals(event.optString("ac_type"))) {
                            return "reward_main".equals(event.optString("placement_id"))
                                    && String.valueOf(WindMillError.ERROR_AD_NO_FILL.getErrorCode()).equals(event.optString("error_code"))
                                    && event.optString("error_message").contains("300001");
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Finds the first script starting with call and parses what lies between that prefix and the
     * last two characters, e.g. window.clickRewardAD({...}); yields {...}.
     */
    private static JSONObject json(String call) throws Exception {
        for (String script : CocosJavascriptJavaBridge.scripts) {
            if (script.startsWith(call)) {
                return new JSONObject(script.substring(call.length(), script.length() - 2));
            }
        }
        throw new AssertionError(call);
    }
}
