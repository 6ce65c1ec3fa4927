/*
 * Calls InterstitialAd.showAd with nothing loaded and checks that it loads and then shows. The
 * ad's text view is added to the decor view, and after one play_start and one close event the
 * decor view is back to its earlier child count.
 */
package testing;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import app.ads.InterstitialAd;

public class InterstitialAdTest extends AdTestBase {

    @Test
    public void showWithNothingLoadedLoadsThenShows() throws Exception {
        startServer("{'interstitial_main':{'load_timeout':3,'sources':[{'channel_id':12,'name':'sv',"
                + "'adapter_class':'standin.NetworkAdapter','app_id':'a1','placement_id':'p1','ecpm':80,"
                + "'options':{'delay_ms':'50','play_ms':'300'}}]}}");
        final ViewGroup decor = (ViewGroup) launch().getWindow().getDecorView();
        // Children before showing; the ad's view is expected at this index, and the count must
        // return to it after close.
        final int before = decor.getChildCount();
        InterstitialAd.showAd();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return decor.getChildCount() > before;
            }
        });
        assertEquals("sv video", ((TextView) decor.getChildAt(before)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events("play_start") == 1 && events("close") == 1;
            }
        });
        assertEquals(before, decor.getChildCount());
    }

    /**
     * Counts events of one ac_type for interstitial_main only, under the list's lock.
     */
    private int events(String acType) {
        int count = 0;
        synchronized (server.events) {
            for (int i = 0; i < server.events.size(); i++) {
                if (acType.equals(server.events.get(i).optString("ac_type"))
                        && "interstitial_main".equals(server.events.get(i).optString("placement_id"))) {
                    count++;
                }
            }
        }
        return count;
    }
}
