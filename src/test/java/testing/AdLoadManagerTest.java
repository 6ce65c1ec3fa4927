/*
 * Loads placements end to end. Each test starts the local ad server with a config built by place
 * and src, launches the app, and loads through a new VideoAdController. It then checks the
 * outcome, the server's strategy and bidding request counts, and the tracking events the server
 * recorded. indexOf finds a placement's first event by category and ac_type, optionally with a
 * channel id; won and order rely on it.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.VideoAdController;
import com.velrilio.sdk.util.CacheDirUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// AdLoadManager as VideoAdController joins it, and each of its branches.
public class AdLoadManagerTest extends AdTestBase {

    private final List<String> results = new ArrayList<String>();

    @Test
    public void strategy() throws Exception {
        // One source on channel 1 with ecpm 100, so the winner reads 1/100.
        start(place("s_strategy", "", src(1, ",'ecpm':100")));
        assertEquals("loaded", load("s_strategy"));
        assertEquals(1, server.strategyRequests);
        // The fetched strategy is saved in the strategy cache dir in a file named after the
        // placement.
        assertTrue(new File(CacheDirUtil.getStrategyCacheDir(), "s_strategy").exists());
        assertEquals("1/100", won("s_strategy"));
    }

    @Test
    public void cacheWithinAndPastItsExpiry() throws Exception {
        // Each placement is loaded twice. s_fresh, with a 3600 expiry, fetches once and s_stale
        // fetches twice, so requests reach 1 + 2 = 3.
        start(place("s_fresh", "'strategy_expire_timestamp':3600,", src(1, "")), place("s_stale", "", src(1, "")));
        load("s_fresh");
        assertEquals("loaded", load("s_fresh"));
        assertEquals(1, server.strategyRequests);
        load("s_stale");
        assertEquals("loaded", load("s_stale"));
        assertEquals(3, server.strategyRequests);
    }

    @Test
    public void firstInstallAsset() throws Exception {
        // With no placements served, splash_main still loads and wins on channel 15 at ecpm 50
        // without a single strategy request.
        start();
        assertEquals("loaded", load("splash_main"));
        assertEquals(0, server.strategyRequests);
        assertEquals("15/50", won("splash_main"));
    }

    @Test
    public void c2cPriceRequestsAndTheirTimeout() throws Exception {
        // A bid_mode 1 source with ecpm 50 that bids price 200; each placement appends its
        // delay_ms value and closes the options object.
        String c2c = ",'bidding_type':1,'bid_mode':1,'ecpm':50,'options':{'price':'200','delay_ms':'";
        start(place("s_c2c", "", src(1, ",'ecpm':100"), src(2, c2c + "10'}")),
                place("s_c2c_late", "'bid_timeout':1,", src(1, ",'ecpm':100"), src(2, c2c + "3000'}")));
        // The 10 ms bid arrives in time and 200 beats channel 1's 100, so channel 2 wins and
        // channel 1 is never loaded.
        assertEquals("loaded", load("s_c2c"));
        assertEquals("2/200", won("s_c2c"));
        assertEquals(1, server.biddingRequests);
        assertTrue(indexOf("s_c2c", "track/load:2") >= 0);
        assertEquals(-1, indexOf("s_c2c", "track/load:1"));

        // bid_timeout 1 is shorter than the 3000 ms delay, so channel 1 wins at 100 and the
        // bidding request count stays at 1.
        assertEquals("loaded", load("s_c2c_late"));
        assertEquals("1/100", won("s_c2c_late"));
        assertEquals(1, server.biddingRequests);
        // The lost bid is tracked for channel 2 with hb_response 0 and the channel load timeout
        // code in its options.
        JSONObject lost = server.events.get(indexOf("s_c2c_late", "track/bid_c2c:2"));
        assertEquals("0", lost.optString("hb_response"));
        assertEquals("" + WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), lost.getJSONObject("options").optString("error_code"));
    }

    @Test
    public void c2sHeaderBidding() throws Exception {
        // The bid_mode 2 source bids price 300 despite its ecpm of 10 and beats channel 1's 100,
        // so channel 1 is never loaded.
        start(place("s_c2s", "", src(1, ",'ecpm':100"), src(2, ",'bidding_type':1,'bid_mode':2,'ecpm':10,'options':{'price':'300'}")));
        assertEquals("loaded", load("s_c2s"));
        assertEquals(1, server.biddingRequests);
        assertEquals("2/300", won("s_c2s"));
        assertEquals(-1, indexOf("s_c2s", "track/load:1"));
    }

    @Test
    public void serialPriorityAndParallelLoading() throws Exception {
        // In s_serial, channel 1 has no fill, so channel 2 loads after its ready error. In
        // s_priority, channel 1 is delayed 2000 ms and channel 2 starts loading meanwhile, yet
        // channel 1 wins. In s_parallel, channel 3 starts before channel 1's error. No ecpm is
        // set, hence the /0 in each winner.
        start(place("s_serial", "", src(1, ",'options':{'fill':'0'}"), src(2, "")),
                place("s_priority", "'load_mode':1,'load_timeout':1,", src(1, ",'options':{'delay_ms':'2000'}"), src(2, "")),
                place("s_parallel", "'load_mode':2,", src(1, ",'options':{'fill':'0','delay_ms':'500'}"), src(2, ""), src(3, "")));
        assertEquals("loaded", load("s_serial"));
        assertEquals("2/0", won("s_serial"));
        order("s_serial", "error/ready:1", "track/load:2");

        assertEquals("loaded", load("s_priority"));
        assertEquals("1/0", won("s_priority"));
        order("s_priority", "track/load:2", "track/ready:1");

        assertEquals("loaded", load("s_parallel"));
        assertEquals("2/0", won("s_parallel"));
        order("s_parallel", "track/load:3", "error/ready:1", "track/load_success:2");
    }

    @Test
    public void noFillListsEachSourceError() throws Exception {
        // Every source fails, and the no-fill message lists each one's name-placement pair with
        // its code, like n1-p1 with 300001; an adapter class that cannot be found gives the
        // not-found-adapter code.
        start(place("s_none", "", src(1, ",'options':{'fill':'0','error_code':'300001'}"), src(2, ",'options':{'fill':'0','error_code':'300002'}")),
                place("s_none_bid", "", src(1, ",'bidding_type':1,'bid_mode':1,'options':{'fill':'0','error_code':'300003'}"),
                        "{'channel_id':2,'name':'n2','adapter_class':'standin.Missing','app_id':'a','placement_id':'p2','bidding_type':1}"));
        String error = load("s_none");
        assertTrue(error, error.startsWith("ERROR_AD_NO_FILL") && error.contains("n1-p1") && error.contains("code: 300001")
                && error.contains("n2-p2") && error.contains("code: 300002"));
        error = load("s_none_bid");
        assertTrue(error, error.startsWith("ERROR_AD_NO_FILL") && error.contains("code: 300003")
                && error.contains("n2-p2") && error.contains("code: " + WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode()));
    }

    @Test
    public void strategyError() throws Exception {
        // An empty config gives s_unknown no strategy, which fails as a strategy request error
        // naming the placement.
        start();
        String error = load("s_unknown");
        assertTrue(error, error.startsWith("ERROR_STRATEGY_REQUEST") && error.contains("unknown placement s_unknown"));
    }

    private void start(String... placements) {
        StringBuilder config = new StringBuilder("{");
        for (String placement : placements) {
            config.append(config.length() > 1 ? "," : "").append(placement);
        }
        startServer(config.append("}").toString());
        launch();
    }

    /**
     * settings sits right before sources, so a non-empty one must end in a comma, as in
     * 'load_mode':1,.
     */
    private static String place(String id, String settings, String... sources) {
        StringBuilder text = new StringBuilder("'" + id + "':{" + settings + "'sources':[");
        for (int i = 0; i < sources.length; i++) {
            text.append(i > 0 ? "," : "").append(sources[i]);
        }
        return text.append("]}").toString();
    }

    /**
     * Channel 2 gets name n2 and placement p2, shown as n2-p2 in errors; more must start with a
     * comma.
     */
    private static String src(int channel, String more) {
        return "{'channel_id':" + channel + ",'name':'n" + channel + "','adapter_class':'standin.NetworkAdapter','app_id':'a','placement_id':'p"
                + channel + "'" + more + "}";
    }

    // loads the placement through a new controller: "loaded" or the error's name and message
    private String load(String placementId) throws Exception {
        results.clear();
        WindMillAdRequest request = new WindMillAdRequest(WindMillAdRequest.AD_TYPE_REWARD, placementId, "user_1", null);
        new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                results.add("loaded");
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                results.add(error.name() + " " + error.getMessage());
            }
        }, null).loadAd(request, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > 0;
            }
        });
        return results.get(0);
    }

    // the winner's channel and ecpm, from its load_success event
    private String won(final String placementId) throws Exception {
        // Waits for the placement's load_success event and reads its channel_id and ecpm, e.g.
        // channel 2 at 200 gives 2/200.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indexOf(placementId, "track/load_success") >= 0;
            }
        });
        JSONObject event = server.events.get(indexOf(placementId, "track/load_success"));
        return event.optString("channel_id") + "/" + event.optString("ecpm");
    }

    // the events happened in this order
    private void order(String placementId, String... events) {
        for (int i = 0; i < events.length; i++) {
            // Each event must exist, and its first occurrence must come after the previous event's
            // first occurrence.
            assertTrue(events[i], indexOf(placementId, events[i]) >= 0 && (i == 0 || indexOf(placementId, events[i - 1]) < indexOf(placementId, events[i])));
        }
    }

    // index of the placement's first event "category/ac_type" or "category/ac_type:channel_id"; -1 if none
    private int indexOf(String placementId, String event) {
        synchronized (server.events) {
            for (int i = 0; i < server.events.size(); i++) {
                JSONObject item = server.events.get(i);
                String type = item.optString("category") + "/" + item.optString("ac_type");
                // track/load_success matches any channel, while track/load:2 also requires
                // channel_id 2.
                if (placementId.equals(item.optString("placement_id")) && (event.equals(type) || event.equals(type + ":" + item.optString("channel_id")))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
